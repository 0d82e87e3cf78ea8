/*
 * Declares a connection that can send text, raw bytes and objects, report its remote address, and
 * keep a label and a status.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

public interface RemoteConnection extends Connection2 {

    CompletableFuture<Void> sendTextAsync(String message);

    void sendRaw(BotPlugin<?> plugin, Mode3 group, Object source, byte[] data);

    void sendObject(Object message);

    InetSocketAddress remoteAddress();

    /**
     * These default methods cast this to PlayerSender, so an implementation that is not a
     * PlayerSender throws ClassCastException. getHost returns the remote IP as text.
     */
    default String getHost() { return ((PlayerSender) this).remoteAddress().getAddress().getHostAddress(); }

    @Override
    <T> T get3();

    String getName9();

    void setLabel(String label);

    @Override
    default void write(String message) { ((PlayerSender) this).sendObject(message); }

    void setStatus(String status);

    String getLabel();

    PacketSender7 getHandle();

    void close();
}
