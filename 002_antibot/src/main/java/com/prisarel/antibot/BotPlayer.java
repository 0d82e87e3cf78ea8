/*
 * Describes a connected player as the anti-bot code sees it: identity, protocol version, address,
 * messaging, packet writing, kicking and server transfer. Most members are abstract. The defaults
 * send plain messages through send2 and derive the IP from the socket address, failing fast when
 * no address is known.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface BotPlayer
extends MessageTarget2 {
    public void setTitle(String title);

    public void sendActionBar(String message);

    public void disconnect();

    @Override
    default public void sendMessage4(String message) {
        this.send2(message);
    }

    @Nullable
    public InetSocketAddress getAddress2();

    default public String getIp() {
        // Goes through getRequiredAddress, so a player without an address throws here instead of
        // returning a null IP.
        return this.getRequiredAddress().getAddress().getHostAddress();
    }

    public void setServerName(String serverName);

    public UUID getUniqueId();

    public int getProtocolVersion();

    /**
     * Use this instead of getAddress2 wherever a missing address is an error. The exception
     * message ends with this player's toString.
     */
    default public InetSocketAddress getRequiredAddress() {
        InetSocketAddress inetSocketAddress = this.getAddress2();
        if (inetSocketAddress == null) {
            throw new IllegalArgumentException(StringDecoderE2.E("", (byte) 94, 69) + this);
        }
        return inetSocketAddress;
    }

    public String getName();

    public Optional<String> getNickname();

    public PacketSender2 getLocale2();

    public void send2(Object packet);

    public TaskScheduler2 getDataStore();

    public void writePacket(PluginFacade<?> facade, PacketKind kind, Object packet, byte[] data);

    public CompletableFuture<Void> sendAsync(String message);

    public boolean isOnline();

    public void kickWithReason(String reason);

    public void connect(String primary, String secondary, int first, int second, int third);

    @Override
    public <T> T get2();
}
