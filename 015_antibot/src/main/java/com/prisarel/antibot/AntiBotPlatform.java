/*
 * Declares the platform player registry used by the antibot code, with lookups by name, UUID or
 * prefix, listing, clearing and sender registration. Only the prefix search has a body, built on
 * getByName and getAll.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

public interface AntiBotPlatform extends ValueProvider {

    PluginSettings getConfig();

    boolean containsName(String name);

    PlatformPlayer getByName(String name);

    PlatformPlayer getByName(Object name);

    Collection<PlatformPlayer> getAll();

    void clear();

    SenderWrapper add(SenderRef<?> ref);

    @Nullable
    PluginInfo getProfile(String nick);

    /**
     * Looks up a player by exact name, falling back to the player whose name
     * starts with the query and is closest to it in length.
     */
    default PlatformPlayer findByNamePrefix(String query) {
        PlatformPlayer player = getByName(query);
        if (player == null) {
            // Both sides are lowercased with the ENGLISH locale, so matching ignores case the same
            // way under any default locale.
            final String prefix = query.toLowerCase(Locale.ENGLISH);
            int delta = Integer.MAX_VALUE;
            for (PlatformPlayer others : getAll()) {
                String otherName = others.getName();
                if (otherName.toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
                    // For query "ab", players "Abc" and "Abcdef" give deltas 1 and 4, so "Abc"
                    // wins; on ties the strict test keeps the first seen.
                    final int curDelta = Math.abs(otherName.length() - prefix.length());
                    if (curDelta < delta) {
                        player = others;
                        delta = curDelta;
                    }
                    // Zero is the smallest possible delta, so no later name can beat it.
                    if (curDelta == 0) {
                        break;
                    }
                }
            }
        }
        return player;
    }

    PlatformPlayer getByUuid(UUID uuid);

    PluginData[] toArray();
}
