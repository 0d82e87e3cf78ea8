/*
 * Tracks player connections in a concurrent set and sends chat messages, titles or kicks to them
 * through one filter. Each action reaches only players that are in the set and currently online,
 * and only while the ProfileManager reports at least one profile; otherwise it is silently
 * dropped.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ConnectionSet {

    /**
     * Backed by ConcurrentHashMap.newKeySet, so adds, removals and iteration may run on different
     * threads, and adding the same connection twice keeps one entry.
     */
    private final Set<PlayerConnection> connections = ConcurrentHashMap.newKeySet();
    private final ProfileManager settings;

    private static int prefixArgs = 0 >>> 148 | 0 << 148;
    private static int titleArgs = Integer.reverse(0);
    private static int fadeIn = Integer.reverse(0);
    private static int stay = 60 >>> 95 | 60 << -95;
    private static int fadeOut = Integer.reverse(1207959552);

    public boolean contains(PlayerConnection player) {
        return this.connections.contains(player);
    }

    public ConnectionSet(ProfileManager settings) {
        this.settings = settings;
    }

    public int size() {
        return this.connections.size();
    }

    /**
     * Logs the message even when the filter then sends it to nobody.
     */
    public void broadcastPrefixed(String s) {
        LoggerTwo.log(s);
        forEachReady(player -> player.send2(EmptyArrays.PREFIX.format(new Object[prefixArgs]) + s));
    }

    public void broadcast(String s) {
        forEachReady(player -> player.sendTitle(EmptyArrays.TITLE.format(new Object[titleArgs]), s, fadeIn, stay, fadeOut));
    }

    // Applies the action to every online connection, but only while profiles are loaded
    private void forEachReady(Consumer<PlayerConnection> consumer) {
        // Returning early skips querying the profile manager when nobody is registered.
        if (this.connections.isEmpty()) {
            return;
        }
        if (!this.settings.getAll().isEmpty()) {
            this.connections.forEach(player -> {
                if (player.isOnline()) {
                    consumer.accept(player);
                }
            });
        }
    }

    public void add(PlayerConnection player) {
        this.connections.add(player);
    }

    public void kickAll(String message) {
        forEachReady(player -> player.kick(message));
    }

    public void unregister(PlayerConnection player) {
        this.connections.remove(player);
    }
}
