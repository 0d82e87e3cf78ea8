/*
 * Declares what the antibot needs from one connected player: its identity, protocol version,
 * connection state and settings, packet handling, and ways to send text, titles and commands or to
 * kick or disconnect. The default methods send Logger3 output to the player through sendObject and
 * turn the nullable remote address into a required one, so getHostAddressString throws rather than
 * returning null.
 */
package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface AntiBotPlayer extends Logger3 {

    Optional<String> findName();

    void handlePacket(PluginBridge<?> source, ActionType actionType, Object packet, byte[] bytes);

    boolean isOnline();

    ConnectionSettings getSettings();

    @Nullable
    InetSocketAddress getRemoteAddress();

    @Override
    default void write(String message) {
        // Every logger write goes to this player as an object, so log output reaches the player
        // through whatever sendObject does.
        sendObject(message);
    }

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    int getProtocolVersion();

    void sendObject(Object message);

    @Override
    <T> T getHandle();

    UUID getUniqueId();

    BotCoreHandle getServerInfo();

    void kick(String reason);

    void sendMessage2(String message);

    String getName();

    default InetSocketAddress requireAddress() {
        InetSocketAddress address = getRemoteAddress();
        // A null address fails at once with IllegalArgumentException, and the message ends with
        // this player's toString.
        if (address == null) {
            throw new IllegalArgumentException(EncodedStringsD.decode("", (byte) 77, 66) + this);
        }
        return address;
    }

    void disconnect();

    void sendActionBar(String legacyText);

    void sendSubtitle(String text);

    CompletableFuture<Void> sendCommand(String command);

    default String getHostAddressString() {
        return requireAddress().getAddress().getHostAddress();
    }

}
