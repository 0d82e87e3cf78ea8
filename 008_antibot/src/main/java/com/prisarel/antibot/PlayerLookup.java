package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface PlayerLookup extends Supplier2 {

   ProxiedPlayer2 lookup(Object key);

   BotProfile[] getProfiles();

   StringHandler getHandler();

   Collection<ProxiedPlayer2> getPlayers();

   void reset();

   ProxiedPlayer2 getPlayer(String name);

   default ProxiedPlayer2 findByPrefix(String name) {
      ProxiedPlayer2 pp = this.getPlayer(name);
      if (pp == null) {
         String lower = name.toLowerCase(Locale.ENGLISH);
         int currentDist = Integer.MAX_VALUE;

         for (ProxiedPlayer2 proxiedPlayer : this.getPlayers()) {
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
