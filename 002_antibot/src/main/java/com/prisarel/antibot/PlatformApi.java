/*
 * Gives lookup of bot players by key, name, UUID or arbitrary object, plus the console sender and
 * diagnostic reports. findClosest builds a fuzzy name search on top of getByName and getAll.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public interface PlatformApi extends ValueProvider {

    StatusListener getByKey(AbstractBotCheck<?> key);

    boolean containsName(String name);

    BotPlayer get4(Object object);

    Collection<BotPlayer> getAll();

    void clear();

    BotPlayer getByUuid(UUID uuid);

    default BotPlayer findClosest(String name) {
        // An exact match from getByName wins outright; the prefix search runs only when it returns
        // null.
        BotPlayer closest = getByName(name);
        if (closest == null) {
            String cs = name.toLowerCase(Locale.ENGLISH);
            int dif = Integer.MAX_VALUE;
            for (BotPlayer other : getAll()) {
                String olower = other.getDisplayName();
                // Case-insensitive prefix match; the nearest name length wins, so for "abc",
                // "abcd" (delta 1) beats "abcdefg" (delta 4). On a tie the first one in iteration
                // order stays, since the test is strict.
                if (olower.toLowerCase(Locale.ENGLISH).startsWith(cs)) {
                    int delta = Math.abs(olower.length() - cs.length());
                    if (delta < dif) {
                        dif = delta;
                        closest = other;
                    }
                    // A delta of zero means the names match except for case, so no better
                    // candidate can follow.
                    if (delta == 0) {
                        break;
                    }
                }
            }
        }
        return closest;
    }

    DiagnosticReport[] getCommands();

    BotPlayer getByName(String targetD);

    ChatSender getConsole();
}
