/*
 * Describes a connected player: messaging (titles, action bar, raw and async packets), identity
 * (name, UUID, ping, address) and connection control (kick, disconnect). The default methods build
 * on the abstract ones: requireSocketAddress turns a null address into an exception,
 * getHostAddress2 reads the host text through it, and send2 forwards to sendObject.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface AntiBotPlayer extends Messenger2 {
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void sendActionBar(String message);

    Optional<String> getName();

    UUID getUniqueId();

    int getPing();

    @Nullable
    InetSocketAddress getSocketAddress();

    /**
     * Throws IllegalArgumentException when no address is known, appending this player's toString
     * to the message.
     */
    default InetSocketAddress requireSocketAddress() {
        InetSocketAddress address = this.getSocketAddress();
        if (address == null) {
            throw new IllegalArgumentException(MissingAddressDecoder.decode("", (byte) 59, 66) + this);
        } else {
            return address;
        }
    }

    /**
     * Textual IP of the address; fails the same way when none is known.
     */
    default String getHostAddress2() {
        return this.requireSocketAddress().getAddress().getHostAddress();
    }

    String getIp();

    TaskScheduler2 getProfile();

    boolean isActive();

    @Override
    default void send2(String message) {
        this.sendObject(message);
    }

    @Override
    <T> T supply();

    void sendObject(Object message);

    void sendRaw(DatabaseType<?> changelogType, PacketKind responseType, Object payload, byte[] extra);

    void setDisplayName(String name);

    void kick(String message);

    void setNickname(String name);

    void disconnect();

    PacketSender getSession();

    CompletableFuture<Void> sendPacketAsync(String message);

    boolean isOnline();
}
