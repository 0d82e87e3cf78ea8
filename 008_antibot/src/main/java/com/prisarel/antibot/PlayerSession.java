package com.prisarel.antibot;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * A player session that is also a MessageSink5. It exposes identity (name and UUID), network
 * endpoint, locale, client settings and online state, plus operations to message, send plugin
 * data, rename, kick or disconnect the player. The getIp default works only when the
 * implementation is also a PlayerSender.
 */
public interface PlayerSession extends MessageSink5 {

    boolean isOnline();

    @Override
    <T> T get3();

    ClientSettings getSettings();

    String getName3();

    void connect(String text, String subText, int start, int duration, int end);

    InetSocketAddress getRemoteAddress();

    /**
     * Casts to PlayerSender, so other implementations throw ClassCastException; an unresolved
     * remote address has no InetAddress and throws NullPointerException.
     */
    default String getIp() {
        return ((PlayerSender) this).getRemoteAddress().getAddress().getHostAddress();
    }

    UUID getUniqueId();

    CompletableFuture<Void> sendAsync(String message);

    String getLocale();

    int getPort();

    void send(BotPlugin<?> plugin, Mode3 channel, Object data, byte[] payload);

    void setDisplayName(String name);

    void kick(String reason);

    void disconnect();

}
