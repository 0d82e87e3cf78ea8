/*
 * Declares player lookups by name, UUID, object, check and alias, plus a default fuzzy name search
 * built on findExact and getAll.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

public interface ProfileRegistry extends ValueSupplier {

    void refresh();

    boolean contains(String name);

    AntiBotPlayer resolve(Object target);

    /**
     * When findExact returns null, picks the player whose getPrefix starts with the query
     * (ignoring case) and whose length is closest to it. For example, the query "ab" against "abc"
     * (distance 1) and then "ab" (distance 0) picks "ab" and stops early. On a tie the earlier
     * player is kept, and the result is null if nothing matches.
     */
    default AntiBotPlayer findClosest(String name) {
        AntiBotPlayer resolved = findExact(name);
        if (resolved == null) {
            int minDistance = Integer.MAX_VALUE;
            String lowerName = name.toLowerCase(Locale.ENGLISH);
            for (AntiBotPlayer player : getAll()) {
                String value = player.getPrefix();
                if (!value.toLowerCase(Locale.ENGLISH).startsWith(lowerName)) {
                    continue;
                }

                int distance = Math.abs(value.length() - lowerName.length());
                if (distance < minDistance) {
                    resolved = player;
                    minDistance = distance;
                }

                if (distance == 0) {
                    break;
                }
            }
        }
        return resolved;
    }

    MessageSender getStore();

    AntiBotPlayer findExact(String name);

    AntiBotPlayer findById(UUID uuid);

    PlayerSession findByType(BotCheck<?> category);

    Collection<AntiBotPlayer> getAll();

    PluginInfo[] getEntries();

    @Nullable
    EncryptedEntry findByAlias(String username);

}
