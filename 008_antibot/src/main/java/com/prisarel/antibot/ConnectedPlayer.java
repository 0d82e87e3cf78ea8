/*
 * Interface for a connected player's identity, address, verification state, protocol version and
 * output methods; its default methods assume the implementing object is also a PlayerConnection.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface ConnectedPlayer extends MessageSink5 {

    boolean isVerified();

    InetSocketAddress getRemoteAddress();

    default String getIp() {
        // The cast throws ClassCastException for any implementer that is not a PlayerConnection.
        return ((PlayerConnection) this).getRemoteAddress().getAddress().getHostAddress();
    }

    UUID getUniqueId();

    void sendPluginMessage(BotPlugin<?> plugin, Mode3 channel, Object object, byte[] data);

    String getName5();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    @Override
    default void write(String str) {
        ((PlayerConnection) this).sendPacket(str);
    }

    void kick(String msg);

    void sendRaw(Object object);

    String getLanguage();

    void disconnect();

    PacketSender7 getSession();

    int getProtocolVersion();
}
