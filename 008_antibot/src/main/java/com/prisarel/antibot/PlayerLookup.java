/*
 * Contract for looking up players. Its one piece of logic, findByPrefix, tries an exact name
 * lookup first and then falls back to a case-insensitive prefix scan over all players.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface PlayerLookup extends Supplier2 {

   PlayerSender lookup(Object key);

   ConnectionEntry[] getProfiles();

   StringHandler getHandler();

   Collection<PlayerSender> getPlayers();

   void reset();

   PlayerSender getPlayer(String name);

   default PlayerSender findByPrefix(String name) {
      PlayerSender pp = this.getPlayer(name);
      if (pp == null) {
         String lower = name.toLowerCase(Locale.ENGLISH);
         // Keeps the prefix match closest in length, and the first one seen wins a tie. For "ab",
         // "abc" (distance 1) beats "abcde" (distance 3), and distance 0 ends the scan. An empty
         // name matches every player.
         int currentDist = Integer.MAX_VALUE;

         for (PlayerSender proxiedPlayer : this.getPlayers()) {
            String key = proxiedPlayer.getName();
            if (key.toLowerCase(Locale.ENGLISH).startsWith(lower)) {
               int dist = Math.abs(key.length() - lower.length());
               if (dist < currentDist) {
                  pp = proxiedPlayer;
                  currentDist = dist;
               }

               if (dist == 0) {
                  break;
               }
            }
         }

         return pp;
      } else {
         return pp;
      }
   }
}
