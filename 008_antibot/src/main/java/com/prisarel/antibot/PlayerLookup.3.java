/*
 * A player registry whose default findPlayer tries getPlayer with the name first, then falls back
 * to a case-insensitive prefix search.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface PlayerLookup extends Supplier2 {
    TabCompleteSupport getPlayerByKey(AbstractCheck<?> antibotKey);

    Collection<PlayerSender> getPlayers();

    ConnectionEntry[] getPlayerArray();

    default PlayerSender findPlayer(String partialName) {
        PlayerSender exact = getPlayer(partialName);
        if (exact == null) {
            // Keeps the shortest name that starts with the query, ignoring case; for "al", "ali"
            // (diff 1) beats "alice" (diff 3), and on a tie the first one seen wins.
            int minDiffLength = Integer.MAX_VALUE;
            String lowercasePartial = partialName.toLowerCase(Locale.ENGLISH);
            for (PlayerSender player : getPlayers()) {
                String playerName = player.getName();
                if (!playerName.toLowerCase(Locale.ENGLISH).startsWith(lowercasePartial)) continue;
                int diffLength = Math.abs(playerName.length() - lowercasePartial.length());
                if (diffLength < minDiffLength) {
                    exact = player;
                    minDiffLength = diffLength;
                }
                // A zero difference means the name is exactly as long as the query, so the scan
                // ends.
                if (diffLength != 0) continue;
                break;
            }
        }
        return exact;
    }

    PlayerSender getPlayer(Object key);

    void reload();

    StringHandler getSettings();
}
