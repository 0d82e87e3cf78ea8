/*
 * Keeps a concurrent set of registered players and fans messages out to them: passing a string to
 * disconnect, showing a title with the string as subtitle, or sending a prefixed chat line that is
 * also logged. Every broadcast goes through forEachReady, which skips offline players and does
 * nothing while the set or the PlayerLookup's getAll() is empty. The set comes from
 * ConcurrentHashMap.newKeySet, so register and unregister can run alongside a broadcast.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class MessageBroadcaster {
    private final PlayerLookup guard;
    private static int emptyArgs = (0 >>> 128 | 0 << ~128 + 1) & ~0;
    private final Set<ConnectedPlayer> handlers = ConcurrentHashMap.newKeySet();
    private static int minDelay;
    private static int noArgs = 0 >>> 150 | 0 << -150;
    private static int maxDelay;
    private static int intervalDelay = 0 >>> 82 | 0 << ~82 + 1;

    public void unregister(ConnectedPlayer player) {
        handlers.remove(player);
    }

    public MessageBroadcaster(PlayerLookup guard) {
        this.guard = guard;
    }

    public boolean isRegistered(ConnectedPlayer player) {
        return handlers.contains(player);
    }

    public void broadcast(final String s) {
        // Players are not unregistered here; they stay in the set until unregister is called.
        forEachReady(player -> player.disconnect(s));
    }

    public void broadcastTimed(final String s) {
        forEachReady(player -> {
            // NoArgs is 0, so TITLE is formatted with an empty argument array; the three timing
            // arguments evaluate to 0, 120 and 18.
            player.showTitle(Message.TITLE.format(new Object[noArgs]), s, intervalDelay, minDelay, maxDelay);
        });
    }

    public void broadcastLine(final String s) {
        // The log call comes before the emptiness checks, so the line is logged even when no
        // player receives it.
        ErrorLogger.log(s);
        forEachReady(player -> player.sendRaw(Message.PREFIX.format(new Object[emptyArgs]) + s));
    }

    // Runs the action for every registered player that is online, but only while the lookup has entries.
    private void forEachReady(Consumer<ConnectedPlayer> consumer) {
        if (handlers.isEmpty()) {
            return;
        }

        // A non-empty handler set is not enough: with no entries in the lookup, nothing is sent.
        if (!guard.getAll().isEmpty()) {
            handlers.forEach(player -> {
                if (player.isOnline()) {
                    consumer.accept(player);
                }
            });
        }
    }

    public int size() {
        return handlers.size();
    }

    public void register(ConnectedPlayer player) {
        handlers.add(player);
    }

    static {
        minDelay = Integer.reverse(503316480);
        maxDelay = Integer.reverse(1207959552);
    }
}
