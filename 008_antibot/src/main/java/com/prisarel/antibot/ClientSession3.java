package com.prisarel.antibot;

import java.util.UUID;

/**
 * Describes a connected client that can be messaged, kicked, disconnected, renamed, sent packets,
 * raw text or plugin messages, and connected to a target server by host, port, version and flags.
 */
public interface ClientSession3 extends MessageSink5 {

    boolean isOnline();

    void kick(String reason);

    int getState();

    /**
     * The result type T is inferred from each caller's context, so callers need no explicit cast.
     */
    @Override
    <T> T get3();

    void disconnect();

    void setDisplayName(String displayName);

    /**
     * Casts this to PlayerSender, so an implementation that is not one throws ClassCastException
     * here.
     */
    default String getIpAddress() {
        return ((PlayerSender) this).getRemoteAddress().getAddress().getHostAddress();
    }

    UUID getUniqueId();

    void sendPluginMessage(BotPlugin<?> plugin, ConnectionType type, Object payload, byte[] data);

    String getName();

    void setServerName(String serverName);

    void connect(String host, String target, int port, int version, int flags);

    void sendPacket(Object packet);

    void sendRaw(String raw);

    String getNickname();
}
