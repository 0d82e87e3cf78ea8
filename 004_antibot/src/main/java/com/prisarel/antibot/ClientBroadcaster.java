/*
 * Keeps a concurrent set of player sessions and pushes a brand, a title or a prefixed chat message
 * to each one. Every broadcast goes through forEachActive, which does nothing when no session is
 * registered or when the PlayerLookup reports no entries, and which skips sessions that are
 * offline. Sessions are registered and dropped only through add and remove.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ClientBroadcaster {

    /**
     * A concurrent key set lets add and remove run from other threads while a broadcast is
     * iterating, without throwing.
     */
    private final Set<PlayerSession> clients = ConcurrentHashMap.newKeySet();
    private final PlayerLookup server;

    public ClientBroadcaster(PlayerLookup server) {
        this.server = server;
    }

    /**
     * Offline sessions stay in the set and are only skipped here, so callers must call remove to
     * drop them.
     */
    private void forEachActive(Consumer<PlayerSession> action) {
        if (this.clients.isEmpty()) {
            return;
        }

        if (!server.getAllEntries().isEmpty()) {
            clients.forEach(player -> {
                if (player.isOnline()) {
                    action.accept(player);
                }
            });
        }
    }

    public void broadcast(String brand) {
        forEachActive(player -> player.setBrand(brand));
    }

    public void broadcastTitle(String message) {
        // The title text comes from CheckType.TITLE, formatted with no arguments, and the
        // broadcast message is passed as the second text.
        forEachActive(player -> player.connect(CheckType.TITLE.format(new Object[0]), message,
                0, 120, 18));
    }

    public void broadcastWithPrefix(String message) {
        // The message is logged even when forEachActive then sends it to nobody.
        Logger2.info(message);
        forEachActive(player -> player.log(CheckType.PREFIX.format(new Object[0]) + message));
    }

    public int size() {
        return clients.size();
    }

    public void add(PlayerSession player) {
        clients.add(player);
    }

    public boolean contains(PlayerSession player) {
        return clients.contains(player);
    }

    public void remove(PlayerSession player) {
        clients.remove(player);
    }
}
