/*
 * Defines a connection that can send packets synchronously, asynchronously or as raw plugin
 * writes, and can be kicked, disconnected and logged. Its inherited write and its host lookup both
 * route through PlayerSender.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

public interface BotConnection2 extends MessageSink5 {

    InetSocketAddress getRemoteAddress();

    void send(String packet);

    int getVersion();

    @Override
    <T> T get3();

    PacketSender7 getContext();

    void disconnect();

    /**
     * Casts this to PlayerSender, so any other implementer throws ClassCastException here.
     */
    @Override
    default void write(String message) {
        ((PlayerSender) this).sendPacket(message);
    }

    void kick(String reason);

    default String getHostAddress3() {
        // This reads the address through PlayerSender, not through this interface's
        // getRemoteAddress, so any implementer that is not a PlayerSender throws
        // ClassCastException here too.
        return ((PlayerSender) this).getRemoteAddress().getAddress().getHostAddress();
    }

    CompletableFuture<Void> sendAsync(String packet);

    void writePacket(BotPlugin<?> plugin, Mode3 mode, Object packet, byte[] bytes);

    String getName11();

    void setState(String state);

    void logSession(String type, String host, int protocol, int event, int version);

    String getLabel();
}
