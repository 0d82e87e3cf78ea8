/*
 * Describes a player's connection as the proxy sees it: remote address, online mode, protocol
 * version and profile, plus ways to send text or plugin messages, disconnect or kick the player,
 * and reconnect them elsewhere.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

public interface PlayerConnection extends Connection2 {
    boolean isOnlineMode();

    InetSocketAddress getRemoteAddress();

    void disconnect(String message);

    int getProtocolVersion();

    @Override
    <T> T getServerHandle();

    PacketSender7 getProfile();

    void flush();

    @Override
    default void write(String json) {
        send(json);
    }

    void kick(String title);

    /**
     * Returns only the textual IP of the remote address and drops the port.
     */
    default String getHostAddress2() {
        return getRemoteAddress().getAddress().getHostAddress();
    }

    CompletableFuture<Void> sendAsync(String message);

    void sendPluginMessage(BotPlugin<?> plugin, Mode3 target, Object id, byte[] payload);

    void setUsername(String username);

    void reconnect(String host, String realAddress, int port, int timeout, int port3);

    String getName10();
}
