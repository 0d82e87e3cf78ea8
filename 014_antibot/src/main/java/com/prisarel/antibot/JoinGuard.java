/*
 * Contract for one guarded connection: it exposes the player's name, id, address, protocol version
 * and worker pool, lets callers set host name, username, locale and message, and sends packets,
 * plugin data and async messages. Default methods build on the abstract ones: logging becomes a
 * packet send, and the host-address lookup goes through the checked socket-address getter.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface JoinGuard extends Logger3 {

    @Override
    <T> T get2();

    @Override
    default void log(String message) {
        // Logged text is not written to any log here; it is handed to sendPacket as the packet
        // object.
        this.sendPacket(message);
    }

    String getName6();
    WorkerPool getWorkerPool();
    @Nullable
    InetSocketAddress findSocketAddress();

    void setHostName(String hostName);

    Optional<String> findUsername();

    void setUsername(String username);

    UUID getUniqueId();

    /**
     * This goes through getSocketAddress, so it throws IllegalArgumentException rather than
     * returning null when no address is known.
     */
    default String getHostAddress2() {
        return this.getSocketAddress().getAddress().getHostAddress();
    }

    void setMessage(String message);

    CompletableFuture<Void> sendMessageAsync(String message);

    int getProtocolVersion();

    boolean isOnline();

    default InetSocketAddress getSocketAddress() {
        // findSocketAddress may return null; this wrapper turns that case into an exception so
        // callers never get null.
        InetSocketAddress socketAddress = this.findSocketAddress();
        if (socketAddress == null) {
            // The message names this guard by appending its toString result.
            throw new IllegalArgumentException(StringDecoder3.decode("\u0503\u0527\u0528\u0537\u052b\u053a\u053b\u04e9\u053f\u0539\u052d\u0543\u052f\u0538\u053c\u0532\u0534\u053f\u0539\u04f5\u053c\u0546\u054a\u04f9", (byte)6, 70) + this);
        } else {
            return socketAddress;
        }
    }

    void sendPluginData(PluginDelegate<?> delegate, DataTarget target, Object source, byte[] data);

    PacketSender getProfile();

    void connect(String address, String name, int port, int version, int timeout);

    void reset2();

    void setLocale(String locale);

    void sendPacket(Object packet);
}
