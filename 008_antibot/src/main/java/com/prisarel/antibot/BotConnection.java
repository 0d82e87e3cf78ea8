/*
 * Declares a client connection contract on top of Connection2: state and address queries, kicking,
 * latency, packet, chat and plugin-message sending, and connecting with host, session, port,
 * timeout and version.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

public interface BotConnection extends Connection2 {

    boolean isConnected();

    InetSocketAddress getAddress5();

    void kick(String reason);

    int getLatency();

    @Override
    <T> T unwrap();

    PacketSender7 getSession();

    /**
     * Both default methods here cast this to PlayerSender, so an implementation that is not also a
     * PlayerSender fails with ClassCastException.
     */
    @Override
    default void write(String msg) {
        ((PlayerSender) this).sendPacket(msg);
    }

    void broadcast(String message);

    default String getHostName() {
        return ((PlayerSender) this).getRemoteAddress().getAddress().getHostAddress();
    }

    void sendPluginMessage(BotPlugin<?> plugin, Mode3 channel, Object writer, byte[] buf);

    CompletableFuture<Void> sendMessageAsync(String message);

    void writePacket(Object packet);

    String getSessionId();

    void sendChat(String message);

    void connect(String host, String session, int port, int timeout, int ver);
}
