/*
 * Finds PlayerSender entries by name or key, registers checks, and refreshes. resolveName falls
 * back from an exact lookup to a case-insensitive prefix search over every registered entry.
 */
package com.prisarel.antibot;

import java.util.Locale;

public interface NameIndex extends Supplier2 {
   PlayerSender findByName(String name);

   PlayerSender findEntry(Object key);

   TabCompleteSupport register(AbstractCheck<?> check);

   StringHandler getEntries();

   void refresh();

   boolean containsName(String name);

   // Exact match first, else the closest name starting with the given prefix.
   default PlayerSender resolveName(String name) {
      // The cast means every implementation must also be a PlayerRegistry, or a ClassCastException
      // follows.
      PlayerSender entry = ((PlayerRegistry) this).findByName(name);
      if (entry == null) {
         int distance = Integer.MAX_VALUE;
         String needle = name.toLowerCase(Locale.ENGLISH);

         for (PlayerSender search : ((PlayerRegistry) this).getAll()) {
            String haystack = search.getName();
            if (haystack.toLowerCase(Locale.ENGLISH).startsWith(needle)) {
               // The length difference ranks prefix matches, so the shortest matching name wins
               // and ties keep the first one found. For example, "ab" picks "abc" (1) over "abcd"
               // (2), and a difference of 0 stops the search.
               int diff = Math.abs(haystack.length() - needle.length());
               if (diff < distance) {
                  entry = search;
                  distance = diff;
               }

               if (distance == 0) {
                  break;
               }
            }
         }
      }

      return entry;
   }
}
