/*
 * Declares player lookups by name, by id and as a collection, and builds a case-insensitive
 * name-or-prefix search on them.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface PrefixMatchRegistry extends Supplier2 {
   PlayerSender findByName(String name);

   // Exact lookup first, otherwise the closest name that starts with the given prefix
   default PlayerSender findByNameOrPrefix(String username) {
      // The casts mean implementors must also be CheckState; a null username throws at
      // toLowerCase.
      PlayerSender found = ((CheckState) this).findByName(username);
      if (found == null) {
         int bestDistance = Integer.MAX_VALUE;
         String lowerName = username.toLowerCase(Locale.ENGLISH);
         for (PlayerSender candidate : ((CheckState) this).getAll()) {
            String candidateName = candidate.getName();
            if (!candidateName.toLowerCase(Locale.ENGLISH).startsWith(lowerName)) {
               continue;
            }
            // Distance is only the length difference: prefix "ab" gives 1 for "abc" and 3 for
            // "abcde", so the shortest matching name wins and ties keep the earlier one.
            int distance = Math.abs(candidateName.length() - lowerName.length());
            if (distance < bestDistance) {
               found = candidate;
               bestDistance = distance;
            }
            // Zero means an exact case-insensitive match, which nothing can beat.
            if (distance == 0) {
               return found;
            }
         }
         return found;
      }
      return found;
   }

   PlayerSender findById(Object id);

   TabCompleteSupport resolve(AbstractCheck<?> handler);

   Collection<PlayerSender> getAll();

   void reset();
}
