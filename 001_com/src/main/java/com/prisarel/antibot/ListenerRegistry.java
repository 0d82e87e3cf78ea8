/*
 * Keeps a concurrent set of player handles and sends messages, titles or action bars to each
 * active one. Every broadcast goes through forEachListener, which sends nothing when the set is
 * empty or when the PlayerRegistry reports no players.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ListenerRegistry {
    private final PlayerRegistry filter;
    /**
     * A concurrent key set lets players be added or removed while a broadcast is iterating, and
     * adding the same handle twice keeps one entry.
     */
    private final Set<PlayerHandle> checks = ConcurrentHashMap.newKeySet();

    public void broadcastActionBar(String s) {
        forEachListener(player -> player.sendActionBar(s));
    }

    public ListenerRegistry(PlayerRegistry filter) {
        this.filter = filter;
    }

    public void add(PlayerHandle player) {
        checks.add(player);
    }

    public void broadcastTitle(String s) {
        forEachListener(player -> player.sendTitle(Messages.TITLE.format(new Object[messageArgCount]), s, mode, limit, timeout));
    }

    public int size() {
        return checks.size();
    }

    public void broadcastMessage(String message) {
        // Logged before the filter checks, so the message reaches the log even when no player
        // receives it.
        Logger3.log(message);
        forEachListener(player -> player.sendMessage(Messages.PREFIX.format(new Object[formatArgCount]) + message));
    }

    private void forEachListener(Consumer<PlayerHandle> consumer) {
        if (checks.isEmpty()) return;
        if (!filter.getPlayers().isEmpty()) {
            checks.forEach((player) -> {
               // Inactive handles stay in the set; they are skipped here, not removed.
               if (player.isActive()) {
                   consumer.accept(player);
               }
            });
        }
    }

    public void remove(PlayerHandle player) {
        checks.remove(player);
    }

    public boolean contains(PlayerHandle player) {
        return checks.contains(player);
    }

    private static int timeout = Integer.reverse(1207959552);
    private static int limit = (480 >>> 130 | 480 << -130) & ~0;
    private static int mode = Integer.reverse(0);
    private static int messageArgCount = Integer.reverse(0);
    private static int formatArgCount = Integer.reverse(0);
}
