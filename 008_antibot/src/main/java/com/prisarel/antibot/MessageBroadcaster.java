/*
 * Keeps a concurrent set of PlayerSender listeners and sends text to them raw, through connect
 * with a suffix template and three style numbers, or after a prefix template once the text is
 * logged. Every broadcast passes through forEachListener, which returns early when there are no
 * listeners or context.getAll() is empty, then delivers only to players whose isVerified() is
 * true.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Provides a thread-safe broadcasting helper for player messages.
 */
public class MessageBroadcaster {
    static int secondaryStyle;
    static int defaultStyle;
    static int suffixIndex;
    static int primaryStyle;

    static int prefixIndex;

    final NameResolver context;
    /**
     * A concurrent key set lets listeners join or leave while a broadcast is iterating, without
     * ConcurrentModificationException.
     */
    final Set<PlayerSender> listeners = ConcurrentHashMap.newKeySet();

    public MessageBroadcaster(NameResolver context) {
        this.context = context;
    }

    public int size() {
        return this.listeners.size();
    }

    public void addListener(PlayerSender PlayerIdentity) {
        this.listeners.add(PlayerIdentity);
    }

    public void removeListener(PlayerSender PlayerIdentity) {
        this.listeners.remove(PlayerIdentity);
    }

    public void broadcast(String message) {
        this.forEachListener(player -> MessageBroadcaster.sendMessage(message, player));
    }

    public void broadcastLines(String message) {
        this.forEachListener(player -> {
            MessageBroadcaster.sendFormatted(message, player);
        });
    }

    public void broadcastMessage(String prefixed) {
        // Logged before the early-return checks in forEachListener, so the text is logged even
        // when no player receives it.
        Logger2.log(prefixed);
        this.forEachListener(player -> MessageBroadcaster.sendPrefixed(prefixed, player));
    }

    public boolean hasListener(PlayerSender PlayerIdentity) {
        return this.listeners.contains(PlayerIdentity);
    }

    private void forEachListener(Consumer<PlayerSender> consumer) {
        if (this.listeners.isEmpty()) {
            return;
        }
        if (this.context.getAll().isEmpty()) {
            return;
        }
        this.listeners.forEach(player -> MessageBroadcaster.dispatchIfReady(consumer, player));
    }

    private static void dispatchIfReady(Consumer consumer, PlayerSender player) {
        // Unverified listeners stay registered but are skipped for this broadcast.
        if (player.isVerified()) {
            consumer.accept(player);
        }
    }

    static void sendMessage(String message, PlayerSender player) {
        player.sendRaw(message);
    }

    static void sendFormatted(String message, PlayerSender player) {
        // suffixIndex is 0, so the template is formatted with an empty argument array; the styles
        // passed are 0, 120 and 18 from the static block.
        player.connect(MessageTemplates.suffix.formatValue(new Object[suffixIndex]), message, defaultStyle, primaryStyle, secondaryStyle);
    }

    private static void sendPrefixed(String prefixed, PlayerSender player) {
        player.write(MessageTemplates.prefix.formatValue(new Object[prefixIndex]) + prefixed);
    }

    static {
        defaultStyle = 0;
        primaryStyle = 120;
        secondaryStyle = 18;
        prefixIndex = 0;
        suffixIndex = 0;
    }
}
