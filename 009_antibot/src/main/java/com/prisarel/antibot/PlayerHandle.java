/*
 * Abstracts a connected player: identity, address, connection state, and ways to send packets,
 * commands, chat, titles, action-bar text and status updates. The default methods build on the
 * abstract ones: sendRaw forwards to write, and getHostAddress2 goes through requireAddress, so it
 * throws rather than returning null when the socket address is unknown.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface PlayerHandle extends MessageSender {

    void sendPacket(PluginWrapper<?> protocolWrapper, ChannelType2 channelType, Object packet, byte[] data);

    CompletableFuture<Void> sendCommand(String command);

    int getPort();

    boolean isOnline();

    String getUsername();

    default String getHostAddress2() {
        return requireAddress().getAddress().getHostAddress();
    }

    void updateStatus(String category, String text, int checklist, int captcha, int pin);

    void sendRaw2(String text);

    @Nullable
    InetSocketAddress getSocketAddress();

    @Override
    default void sendRaw(String message) {
        write(message);
    }

    void disconnect();

    String getAlias();

    /**
     * Returns the non-null socket address. When getSocketAddress yields null, it throws
     * IllegalArgumentException whose message ends with this handle's toString.
     */
    default InetSocketAddress requireAddress() {
        InetSocketAddress address = getSocketAddress();
        if (address == null) {
            throw new IllegalArgumentException(ByteStringDecoder.decode("", (byte) 59, 65) + this);
        }
        return address;
    }

    void sendTitle(String text);

    PacketSink getProfile();

    void write(Object buffer);

    UUID getUniqueId();

    @Override
    <T> T getAttachment();

    void sendChat(String message);

    void sendActionBar(String message);
}
