/*
 * A proxied player connection. The default write and getIpAddress methods cast this to
 * RemoteConnection. Any implementation that is not also a RemoteConnection therefore throws
 * ClassCastException when either method is called.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ProxyPlayer extends MessageSink5 {

    boolean isOnline();

    InetSocketAddress getAddress3();

    int getProtocolVersion();

    @Override
    <T> T get3();

    PacketSender7 getPipeline();

    @Override
    default void write(String packet) {
        ((RemoteConnection) this).sendPacket(packet);
    }

    void kick(String message);

    /**
     * Returns the textual IP of the remote socket address, without the port.
     */
    default String getIpAddress() {
        return ((RemoteConnection) this).getRemoteAddress().getAddress().getHostAddress();
    }

    CompletableFuture<Void> sendPacketAsync(String packet);

    UUID getUniqueId();

    String getName7();

    void disconnect(String kickMessage);

    void sendObject(Object packet);

    void sendRawMessage(String message);

    String getServerName();
}
