/*
 * Finds PlayerSender entries by id or by name, falling back from an exact find to a
 * case-insensitive prefix scan over getAll.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface CommandRegistry extends Supplier2 {

    // Exact lookup first, then the closest case-insensitive prefix match.
    default PlayerSender findByName(String name) {
        PlayerSender match = find(name);
        if (match == null) {
            int bestDiff = Integer.MAX_VALUE;
            String lowName = name.toLowerCase(Locale.ENGLISH);
            for (PlayerSender value : getAll()) {
                String playerName = value.getName();
                if (playerName.toLowerCase(Locale.ENGLISH).startsWith(lowName)) {
                    // Diff counts the extra characters, so query "ste" scores Steve 2 and
                    // Stephanie 6 and Steve wins; strict < keeps the first of tied entries, and an
                    // empty query matches every name.
                    int diff = Math.abs(playerName.length() - lowName.length());
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        match = value;
                    }
                    if (diff == 0) {
                        return match;
                    }
                }
            }
        }
        // Null when find fails and no name starts with the query.
        return match;
    }

    PlayerSender find(Object id);

    Collection<PlayerSender> getAll();

    void clear();

    boolean contains(String name);

}
