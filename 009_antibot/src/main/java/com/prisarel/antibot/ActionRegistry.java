/*
 * Keeps a thread-safe set of player handles and sends messages to the ones that are currently
 * active. Every send path goes through one shared filter. That filter does nothing when the set is
 * empty or when the repository has no entries.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ActionRegistry {

    /**
     * A concurrent key set, so add, remove and iteration can run on different threads, and adding
     * the same handle twice keeps a single entry.
     */
    private final Set<PlayerHandle> entries = ConcurrentHashMap.newKeySet();
    private final PlayerRepository dispatcher;

    public ActionRegistry(PlayerRepository dispatcher) {
        this.dispatcher = dispatcher;
    }

    public boolean contains(PlayerHandle player) {
        return this.entries.contains(player);
    }

    public int size() {
        return this.entries.size();
    }

    public void kickByName(String message) {
        forEachActive(player -> player.sendTitle(message));
    }

    private void forEachActive(Consumer<PlayerHandle> action) {
        if (this.entries.isEmpty()) {
            return;
        }
        // Nothing is sent while the repository has no entries, even when handles are registered
        // here.
        if (this.dispatcher.getEntries().isEmpty()) {
            return;
        }
        this.entries.forEach(player -> {
            if (player.isActive()) {
                action.accept(player);
            }
        });
    }

    public void broadcast(String message) {
        forEachActive(player -> player.updateStatus(ArgsFormatter.TITLE.format(new Object[0]), message, 0, 120, 18));
    }

    public void add(PlayerHandle player) {
        this.entries.add(player);
    }

    public void remove(PlayerHandle player) {
        this.entries.remove(player);
    }

    public void sendMessage(String message) {
        // The message is logged before the filter runs, so it is logged even when no player
        // receives it.
        ErrorLogger.log(message);
        forEachActive(player -> player.sendRaw(ArgsFormatter.PREFIX.format(new Object[0]) + message));
    }
}
