/*
 * Keeps a concurrent set of players who opted in to anti-bot notifications and sends them messages
 * as a brand, a log line or a title. All sends go through one helper that skips work when the set
 * is empty. It also skips everything when the platform reports no online players, and it passes
 * over recipients that are no longer connected. Registering the same player twice has no effect,
 * because the store is a set.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RecipientRegistry {

    private final AntiBotPlatform plugin;
    /**
     * A concurrent key set lets players register or unregister while a broadcast is iterating it.
     */
    private final Set<PlatformPlayer> recipients = ConcurrentHashMap.newKeySet();

    public void broadcast(String message) {
        // Sends the text as the client brand, not as chat.
        forEachRecipient(player -> player.setBrand(message));
    }

    private void forEachRecipient(Consumer<PlatformPlayer> action) {
        if (this.recipients.isEmpty()) return;

        Collection<PlatformPlayer> allPlayers = this.plugin.getAll();
        // If the platform lists no online players, nobody is notified, even registered recipients.
        if (!allPlayers.isEmpty()) {
            this.recipients.forEach(player -> {
                // Disconnected players are skipped but stay registered until unregister is called.
                if (!player.isConnected()) return;
                action.accept(player);
            });
        }
    }

    public void unregister(PlatformPlayer sender) {
        recipients.remove(sender);
    }

    public void logAndBroadcast(String message) {
        // Written to the error reporter log once, even when no recipient is connected.
        ErrorReporter.log(message, new Object[0]);
        forEachRecipient(player -> {
            player.log(Messages.LOG_PREFIX.format(new Object[0]) + message);
        });
    }

    public boolean contains(PlatformPlayer sender) {
        return recipients.contains(sender);
    }

    public int size() {
        return recipients.size();
    }

    public void broadcastAlert(String message) {
        forEachRecipient(player -> player.showTitle(Messages.ALERT_TITLE.format(new Object[0]), message, 0, 120, 18));
    }

    public void register(PlatformPlayer sender) {
        recipients.add(sender);
    }
}
