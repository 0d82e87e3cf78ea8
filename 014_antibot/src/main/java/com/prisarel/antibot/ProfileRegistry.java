/*
 * Declares how JoinGuard entries are looked up by name, UUID or key, listed, saved and checked for
 * membership. Only findIgnoreCase has a body, and it builds on findByName and listAll.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public interface ProfileRegistry extends ValueSupplier {

    RegistryEntry[] getAll();

    CheckHandle query(final AbstractBotCheck<?> check);

    JoinGuard findByName(String name);

    JoinGuard findByUuid(UUID uuid);

    JoinGuard findByKey(Object key);

    /**
     * Tries an exact findByName first, then falls back to a case-insensitive prefix match over
     * listAll and keeps the name whose length is closest to the query. For example, "ab" matches
     * both "Abc" (diff 1) and "ABCDE" (diff 3), so "Abc" wins. A diff of 0 ends the scan, ties
     * keep the first one seen, and null comes back when nothing matches.
     */
    default JoinGuard findIgnoreCase(String name) {
        JoinGuard bot = findByName(name);
        if (bot == null) {
            int smallerDiff = Integer.MAX_VALUE;
            String nameLowerCase = name.toLowerCase(Locale.ENGLISH);
            for (JoinGuard botTmp : listAll()) {
                String botName = botTmp.getName();
                if (!botName.toLowerCase(Locale.ENGLISH).startsWith(nameLowerCase)) continue;
                int diff = Math.abs(botName.length() - nameLowerCase.length());
                if (diff < smallerDiff) {
                    bot = botTmp;
                    smallerDiff = diff;
                }
                if (diff == 0) break;
            }
        }
        return bot;
    }

    Collection<JoinGuard> listAll();

    void save();

    MessageSender getIndex();

    boolean contains(String entry);
}
