/*
 * Declares lookups of BotSettings profiles by exact name, name prefix, UUID or object, plus store
 * access, a refresh step, check queries and keyed PluginDetails entries. findByName is the only
 * method with a body: it tries findByExactName first and falls back to scanning getAllProfiles.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

public interface PluginService extends ValueProvider {

    Collection<BotSettings> getAllProfiles();

    EncryptedResource[] getProfiles();

    BotSettings findByExactName(String name);

    /**
     * The fallback is a case-insensitive prefix match that prefers the name closest in length. On
     * a tie the first profile found is kept, and a length difference of 0 ends the scan. For "ab"
     * with "Abcd" and "abc", the differences are 2 and 1, so "abc" is returned. If nothing
     * matches, the result is null.
     */
    default BotSettings findByName(String name) {
        BotSettings options = findByExactName(name);
        if (options == null) {
            BotSettings best = null;
            int bestSimilarity = Integer.MAX_VALUE;
            // Locale.ENGLISH keeps case folding the same under every default locale, such as
            // Turkish.
            String target = name.toLowerCase(Locale.ENGLISH);
            for (BotSettings profile : getAllProfiles()) {
                String currName = profile.getName();
                if (currName.toLowerCase(Locale.ENGLISH).startsWith(target)) {
                    int similarity = Math.abs(currName.length() - target.length());
                    if (similarity < bestSimilarity) {
                        best = profile;
                        bestSimilarity = similarity;
                    }
                    if (bestSimilarity == 0) {
                        break;
                    }
                }
            }
            options = best;
        }
        return options;
    }

    ServerHolder getStore();

    boolean hasName(String name);

    void refresh();

    BotSettings findByUuid(UUID uuid);

    BotSettings findByObject(Object object);

    TaskLifecycle query(AbstractCheck<?> check);

    @Nullable
    PluginDetails findEntry(String key);

}
