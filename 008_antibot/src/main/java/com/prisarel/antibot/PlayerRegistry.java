/*
 * Player lookup that tries an exact name match first and then the closest case-insensitive prefix
 * match among getPlayers.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface PlayerRegistry extends Supplier2 {

    default PlayerSender findPlayer(String input) {
        PlayerSender target = getExact(input);

        if (target != null) {
            return target;
        }

        // Among names starting with the input, the one closest in length wins. For example, "ab"
        // against "abcdef" and "Abc" picks "Abc", with a difference of 1. Ties keep the earlier
        // player.
        int distanceToBeat = Integer.MAX_VALUE;
        // A fixed locale keeps lowercasing independent of the default locale.
        String inputLC = input.toLowerCase(Locale.ENGLISH);

        for (PlayerSender player : getPlayers()) {
            String playerName = player.getName();
            if (!playerName.toLowerCase(Locale.ENGLISH).startsWith(inputLC)) {
                continue;
            }

            int difference = Math.abs(playerName.length() - inputLC.length());
            if (difference < distanceToBeat) {
                distanceToBeat = difference;
                target = player;
            }

            // A zero difference is a full match, so nothing later can beat it.
            if (difference == 0) {
                break;
            }
        }

        // Null when neither lookup matches.
        return target;
    }

    ConnectionEntry[] getEntries();

    PlayerSender get(Object key);

    TabCompleteSupport getTabSupport(AbstractCheck<?> check);

    Collection<PlayerSender> getPlayers();

    StringHandler getInfo();

    void refresh();

    PlayerSender getExact(String name);
}
