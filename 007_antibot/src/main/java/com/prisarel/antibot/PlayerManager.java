/*
 * Declares lookups of players by object, UUID or name, plus settings, stored records and reload,
 * over a key-value store; findPlayer combines getPlayerByName with a scan of getPlayers.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

public interface PlayerManager
extends KeyValueStore {
    public AntiBotPlayer getPlayer(Object object);

    // exact match first, otherwise the player whose name starts with the given text and is closest in length
    public default AntiBotPlayer findPlayer(String name) {
        AntiBotPlayer found = getPlayerByName(name);
        if (found == null) {
            int bestDelta = Integer.MAX_VALUE;
            // Both sides are lower-cased with Locale.ENGLISH, so matching ignores case and does
            // not depend on the default locale.
            String lowerName = name.toLowerCase(Locale.ENGLISH);
            for (AntiBotPlayer player : getPlayers()) {
                String playerName = player.getName();
                if (!playerName.toLowerCase(Locale.ENGLISH).startsWith(lowerName)) {
                    continue;
                }
                // The closest length wins: searching "ste" over Steve (delta 2) and Stephanie
                // (delta 6) gives Steve; on a tie the earlier player in getPlayers order is kept
                // because the test is strict.
                int delta = Math.abs(playerName.length() - lowerName.length());
                if (delta < bestDelta) {
                    found = player;
                    bestDelta = delta;
                }
                // Zero delta means a case-insensitive exact match that nothing can beat, so the
                // scan stops early.
                if (delta == 0) {
                    return found;
                }
            }
            return found;
        }
        return found;
    }

    public boolean hasPlayer(String name);

    public CommandLifecycle getSession(CommandHandler<?> handler);

    public AntiBotPlayer getPlayerByUuid(UUID uuid);

    public Collection<AntiBotPlayer> getPlayers();

    public FileEntry[] getAllRecords();

    public BotCheckHandler getSettings();

    public void reload();

    public AntiBotPlayer getPlayerByName(String name);

    @Nullable
    public StringVault findDataByName(String name);
}
