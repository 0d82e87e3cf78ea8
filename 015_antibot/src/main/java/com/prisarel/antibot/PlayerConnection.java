package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public interface PlayerConnection extends Messenger2 {

    boolean isConnected();

    @Nullable InetSocketAddress findAddress();

    default String getHostAddress2() {
        return getAddress2().getAddress().getHostAddress();
    }

    UUID getUniqueId();

    void send2(Object message);

    int getProtocolVersion();

    void setBrand(String brand);

    void setVersion(String version);

    default InetSocketAddress getAddress2() {
        InetSocketAddress address = findAddress();
        if (address == null) {
            throw new IllegalArgumentException(StringDecoder11.decode("", (byte) 102, 68) + this);
        }
        return address;
    }

    Optional<String> getDisplayName();

    void dispatch(PluginContext2<?> pluginContext2, ChannelFlag channelFlag,
                  Object event, byte[] data);

    void showTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    CompletableFuture<Void> sendCommand(String command);

    void sendChat(String chatMessage);

    PacketSender2 getSession();

    @Override
    default void log(String message) {
        send2(message);
    }

    boolean isReady();

    @Override
    <T> T resolve();

    CheckResult getProfile();

    String getLoginName();

    void kick(String reason);

    void disconnect();

}
