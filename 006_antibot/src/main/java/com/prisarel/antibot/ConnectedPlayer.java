/*
 * Contract for a connected player who can be messaged, shown titles, sent packets or disconnected,
 * and who reports identity, protocol and server details. Raw chat text is routed to
 * sendChatComponent, and the address helpers build on the nullable getAddress2.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface ConnectedPlayer extends ChatReceiver{
    @Override
    <T> T getValue();

    @Override
    default void sendRaw(String s) {
        this.sendChatComponent(s);
    }

    void disconnect(String reason);

    String getName();

    void setServerName(String serverName);

    boolean isOnline();

    UUID getUniqueId();

    PacketSender2 getProfile();

    void setDisplayName(String displayName);

    /**
     * Goes through getRemoteAddress, so it throws instead of returning null when no address is
     * known.
     */
    default String getHostAddress2() {
        return this.getRemoteAddress().getAddress().getHostAddress();
    }

    void sendChatMessage(String message);

    void sendChatComponent(Object component);

    void showTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void flush();

    @Nullable
    InetSocketAddress getAddress2();

    void sendPacket(PluginAccess<?> access, ChannelKey channel, Object payload, byte[] data);

    /**
     * Turns the nullable getAddress2 into a required value. A null address raises
     * IllegalArgumentException whose message ends with this player's string form.
     */
    default InetSocketAddress getRemoteAddress() {
        InetSocketAddress address = this.getAddress2();
        if (address == null) {
            throw new IllegalArgumentException(StringCipherE.C("", (byte) 25, 67) + this);
        } else {
            return address;
        }
    }

    CompletableFuture<Void> sendMessageAsync(String message);

    int getProtocolVersion();

    String getServerVersion();
}
