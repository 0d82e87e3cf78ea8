/*
 * Keeps a concurrent set of registered players and sends chat messages, titles or raw data to
 * whichever of them are online. Every broadcast goes through forEachOnline, which does nothing
 * when the set is empty or the PlayerManager reports no players. broadcastMessage also passes the
 * text to ErrorLogger before sending it.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClientBroadcaster {

    /**
     * A ConcurrentHashMap key set lets threads add, remove and iterate at once; adding a player
     * already present keeps one entry.
     */
    private final Set<AntiBotPlayer> clients = ConcurrentHashMap.newKeySet();
    private final PlayerManager config;

    public void broadcastMessage(String message) {
        ErrorLogger.log(message, new Object[suffixArgCount]);
        // Only the prefix goes through formatDefault, with an array of prefixArgCount null
        // replacements; the message itself is appended unformatted.
        forEachOnline(player -> player.sendMessage(Messages.BROADCAST_PREFIX.formatDefault(new Object[prefixArgCount])
                + message));
    }

    public void broadcastTitle(String title) {
        forEachOnline(player -> player.sendTitle(Messages.BROADCAST_TITLE.formatDefault(new Object[noArgCount]),
                title, flagA, flagB, flagC));
    }

    public int size() {
        return clients.size();
    }

    private void forEachOnline(Consumer<AntiBotPlayer> consumer) {
        // Both checks must pass before iterating; an offline client stays registered and is just
        // skipped.
        if (!clients.isEmpty() && !config.getPlayers().isEmpty()) {
            clients.forEach(p -> {
                if (p.isOnline()) {
                    consumer.accept(p);
                }
            });
        }
    }

    public void sendToAll(String data) {
        forEachOnline(p -> p.send(data));
    }

    public boolean hasClient(AntiBotPlayer client) {
        return clients.contains(client);
    }

    public void removeClient(AntiBotPlayer client) {
        clients.remove(client);
    }

    public void addClient(AntiBotPlayer client) {
        clients.add(client);
    }

    private static int prefixArgCount = 0 >>> 14 | 0 << ~14 + 1;
    private static int noArgCount = Integer.reverse(0);
    private static int suffixArgCount = Integer.reverse(0);
    private static int flagA = Integer.reverse(0);
    private static int flagB = 1920 >>> 228 | 1920 << ~228 + 1;
    private static int flagC = Integer.reverse(1207959552);
}
