/*
 * Looks up a player by name: resolve first tries the exact lookup in find, then falls back to a
 * case-insensitive prefix search over getEntries that prefers the shortest matching name. The
 * default method casts this to NameResolver, so an implementing class must also be a NameResolver.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface NameResolver2 extends Supplier2 {

    default PlayerSender resolve(String playerName) {
        PlayerSender result = ((NameResolver) this).find(playerName);
        if (result != null) {
            return result;
        }
        PlayerSender closest = null;
        int closestLength = Integer.MAX_VALUE;
        // Locale.ENGLISH keeps lowercasing the same whatever the default locale is.
        String linePlayerName = playerName.toLowerCase(Locale.ENGLISH);
        for (PlayerSender entry : ((NameResolver) this).getEntries()) {
            String entryName = entry.getName();
            if (!entryName.toLowerCase(Locale.ENGLISH).startsWith(linePlayerName)) continue;
            // Each match starts with the query, so this counts its extra characters. For query
            // ste, Steve gives 2 and Stephen gives 4, so Steve wins. On a tie the earlier entry
            // stays.
            int length = Math.abs(entryName.length() - linePlayerName.length());
            if (length < closestLength) {
                closestLength = length;
                closest = entry;
            }
            // Zero means a case-insensitive exact match, which nothing can beat, so the search
            // stops here.
            if (length != 0) continue;
            return closest;
        }
        return closest;
    }

    ConnectionEntry[] getValues();

    TabCompleteSupport lifecycleFor(AbstractCheck<?> check);

    Collection<PlayerSender> getEntries();

    void clear();

    boolean contains(String name);

    PlayerSender find(String name);
}
