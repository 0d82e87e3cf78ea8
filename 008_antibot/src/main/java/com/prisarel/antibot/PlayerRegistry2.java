/*
 * Supplies player lookup: findPlayer tries an exact name match first. It then falls back to the
 * closest online name that starts with the given text. Its other members expose all players, a
 * storage object, a refresh hook and a name check.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface PlayerRegistry2 extends Supplier2 {

    default PlayerSender findPlayer(String username) {
        PlayerSender player = ((PlayerLookup) this).getPlayerExact(username);
        if (player == null) {
            int maxDiff = Integer.MAX_VALUE;
            // Case folding uses Locale.ENGLISH so the result does not change with the server's
            // default locale, as it would for i/I in Turkish.
            String rawNameLower = username.toLowerCase(Locale.ENGLISH);
            for (PlayerSender activePlayer : ((PlayerLookup) this).getOnlinePlayers()) {
                String activeUsername = activePlayer.getName();
                if (!activeUsername.toLowerCase(Locale.ENGLISH).startsWith(rawNameLower)) {
                    continue;
                }
                // Every candidate here starts with the input, so diff is how many extra characters
                // it has. For input "ste", "Steve" gives 2 and "Stephanie" gives 6, so Steve wins.
                // On a tie the first player seen is kept, because the test is strictly less-than.
                int diff = Math.abs(activeUsername.length() - rawNameLower.length());
                if (diff < maxDiff) {
                    player = activePlayer;
                    maxDiff = diff;
                }
                // A zero difference means the name equals the input apart from case, which no
                // other candidate can beat, so the scan stops early. If nothing matches, player
                // stays null.
                if (diff == 0) {
                    return player;
                }
            }
        }
        return player;
    }

    PlayerSender getPlayer(Object instance);

    TabCompleteSupport filterPlayers(AbstractCheck<?> check);

    Collection<PlayerSender> getAllPlayers();

    StringHandler getStorage();

    void refresh();

    boolean containsName(String name);

}
