/*
 * Tracks a concurrent set of player sessions and sends messages to them. broadcast logs to the
 * console and sends prefixed chat, sendTitle shows a title, and sendChat kicks each player with
 * the message. All three go through forEachActive, which skips offline players and does nothing
 * when the set or the registry's list is empty.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClientSessions {

    private final PlatformBridge registry;
    /**
     * A concurrent key set lets players be added or removed while forEachActive iterates, without
     * a ConcurrentModificationException.
     */
    private final Set<AntiBotPlayer> sessions = ConcurrentHashMap.newKeySet();

    public void remove(AntiBotPlayer player) {
        sessions.remove(player);
    }

    public void broadcast(String str) {
        ConsoleLogger.log(str, new Object[0]);
        forEachActive(player -> player.send2(Message.CHAT_PREFIX.format(new Object[0]) + str));
    }

    private void forEachActive(Consumer<AntiBotPlayer> consumer) {
        if (sessions.isEmpty())
            return;

        if (registry.getAll().isEmpty()) return;

        sessions.forEach(player -> {
            if (player.isOnline()) consumer.accept(player);
        });
    }

    public boolean contains(AntiBotPlayer player) {
        return sessions.contains(player);
    }

    public void sendChat(String message) {
        forEachActive(player -> player.kick(message));
    }

    public int size() {
        return sessions.size();
    }

    public void sendTitle(String message) {
        forEachActive(player -> player.sendTitle(Message.TITLE.format(new Object[0]), message, 0, 120, 18));
    }

    public void add(AntiBotPlayer player) {
        sessions.add(player);
    }
}
