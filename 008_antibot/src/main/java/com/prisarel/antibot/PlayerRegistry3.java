/*
 * Lookup and management of connected players, with a default name search that prefers an exact
 * match and otherwise picks the closest case-insensitive prefix match.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface PlayerRegistry3 extends Supplier2 {
  default PlayerSender findPlayer(String name) {
    // This is cast to PlayerProvider, so an implementation that is not one fails here with
    // ClassCastException. An exact hit is returned at once.
    PlayerSender found = ((PlayerProvider) this).findExact(name);
    if (found != null) {
      return found;
    } else {
      int bestDiff = Integer.MAX_VALUE;
      name = name.toLowerCase(Locale.ENGLISH);

      for(PlayerSender player : ((PlayerProvider) this).getAllPlayers()) {
        String playerName = player.getName();
        String playerNameLowerCase = playerName.toLowerCase(Locale.ENGLISH);
        if (playerNameLowerCase.startsWith(name)) {
          // The difference is the length of the unmatched tail. For example, "ste" picks "Steve"
          // (diff 2) over "Stevenson" (diff 6). On a tie the first player seen is kept.
          int currentDiff = Math.abs(playerName.length() - name.length());
          if (currentDiff < bestDiff) {
            bestDiff = currentDiff;
            found = player;
          }

          if (currentDiff == 0) {
            break;
          }
        }
      }

      // Null when no player name starts with the search text.
      return found;
    }
  }

  ConnectionEntry[] getPlayers();

  PlayerSender findPlayerById(Object id);

  Collection<PlayerSender> getAllPlayers();

  TabCompleteSupport findPlayerBySession(AbstractCheck<?> session);

  void clearPlayers();

  boolean isRegistered(String name);
}
