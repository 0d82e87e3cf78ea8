package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface BotSession extends Logger3 {

    String getNickname();

    Optional<String> getAlias();

    /**
     * Checks if the player is a premium account.
     *
     * @return true if the player is a premium account.
     */
    boolean isPremium();

    /**
     * Gets the unique identifier of the player.
     *
     * @return the unique identifier of the player.
     */
    UUID getUniqueId();

    /**
     * Gets the profile of the player.
     *
     * @return the profile of the player.
     */
    TaskScheduler getProfile();

    /**
     * Gets the socket address of the player.
     *
     * @return the socket address of the player or {@code null} if the player is not
     * connected.
     */
    @Nullable InetSocketAddress getSocketAddress();

    /**
     * Gets the remote address of the player.
     *
     * @return the remote address of the player.
     * @throws IllegalArgumentException if the player is not connected.
     */
    default InetSocketAddress getRemoteAddress() {
        InetSocketAddress address = getSocketAddress();
        if (address == null) {
            throw new IllegalArgumentException(StringDecoderQ.decodeFragment("", (byte) 47, 70) + this);
        }
        return address;
    }

    /**
     * Gets the IP address of the player.
     *
     * @return the IP address of the player.
     * @throws IllegalArgumentException if the player is not connected.
     */
    default String getIpAddress() {
        return getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * Gets the protocol version of the player.
     *
     * @return the protocol version of the player.
     */
    int getProtocolVersion();

    /**
     * Disconnects the player.
     */
    void disconnect();

    boolean isVerified();

    /**
     * Updates the position of the player.
     *
     * @param dimension the new dimension of the player.
     * @param world     the new world of the player.
     * @param x         the new x position of the player.
     * @param y         the new y position of the player.
     * @param z         the new z position of the player.
     */
    void updatePosition(String dimension, String world, int x, int y, int z);

    /**
     * Sets the host of the player.
     *
     * @param host the host of the player.
     */
    void setHost(String host);

    /**
     * Sets the brand of the player.
     *
     * @param brandName the brand of the player.
     */
    void setBrand(String brandName);

    /**
     * Sets the locale of the player.
     *
     * @param locale the locale of the player.
     */
    void setLocale(String locale);

    /**
     * Sets the country of the player.
     *
     * @param country the country of the player.
     */
    void setCountry(String country);

    /**
     * Sends a message to the player.
     *
     * @param message the message to send.
     */
    CompletableFuture<Void> sendMessage(String message);

    PacketSender getSettings();

    void dispatch(
            ConfigSource<?> source,
            ActionType action,
            Object value,
            byte[] data);

    @Override
    default void log(String message) {
        send2(message);
    }

    void send2(Object component);

    @Override
    <T> T provide();
}
