/*
 * Looks up player senders by name, trying an exact match first and then a case-insensitive prefix
 * match. The default method casts this to NameResolver, so implementers must also implement
 * NameResolver.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface SenderLookup extends Supplier2 {

  // Falls back to the closest case-insensitive prefix match when no exact match exists
  default PlayerSender findByName(String name) {
    PlayerSender result = ((NameResolver) this).findExact(name);
    if (result == null) {
      // Tracks the smallest length gap so far; the strict less-than keeps the first candidate on a
      // tie, e.g. for "ste", "Steve" (gap 2) loses to a later "Stel" (gap 1).
      int bestDiff = Integer.MAX_VALUE;
      String lower = name.toLowerCase(Locale.ENGLISH);
      for (PlayerSender player : ((NameResolver) this).getSenders()) {
        String candidate = player.getName();
        if (!candidate.toLowerCase(Locale.ENGLISH).startsWith(lower)) {
          continue;
        }
        int diff = Math.abs(candidate.length() - lower.length());
        if (diff < bestDiff) {
          result = player;
          bestDiff = diff;
        }
        // A prefix match with zero length gap is a case-insensitive equal name, so nothing closer
        // can follow.
        if (diff == 0) {
          break;
        }
      }
    }
    return result;
  }

  ConnectionEntry[] getNodes();

  TabCompleteSupport filter(AbstractCheck<?> check);

  Collection<PlayerSender> getSenders();

  StringHandler getSender();

  void refresh();

  boolean isRegistered(String name);

  PlayerSender findExact(String name);
}
