package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public interface ServerAccess extends BaseSender {
    Account getAccount();

    MessageBundle[] getSlots();

    BotSession findByName(String name);

    boolean hasName(String name);

    CommandLifecycle lifecycle(ThrottledCheck<?> check);

    Collection<BotSession> getEntries();

    void clear();

    BotSession findById(UUID id);

    BotSession findByKey(Object key);

    // Falls back to the entry whose name starts with the prefix and is closest in length.
    default BotSession findByPrefix(String prefix) {
        BotSession nearlest = findByName(prefix);

        if (nearlest == null) {
            int mindiff = Integer.MAX_VALUE;
            prefix = prefix.toLowerCase(Locale.ENGLISH);

            for (BotSession item : getEntries()) {
                String username = item.getName();
                String lower = username.toLowerCase(Locale.ENGLISH);
                if (lower.startsWith(prefix)) {
                    int diff = Math.abs(username.length() - prefix.length());
                    if (diff < mindiff) {
                        nearlest = item;
                        mindiff = diff;
                    }
                    if (diff == 0) {
                        break;
                    }
                }
            }
        }

        return nearlest;
    }
}
