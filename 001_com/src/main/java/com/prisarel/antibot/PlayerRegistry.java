/*
 * Looks up PlayerConnection objects by name, UUID, key or object, with a default method that falls
 * back from an exact name to the closest prefix match.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public interface PlayerRegistry extends ValueSupplier {

    ScanReport[] toArray();

    Lifecycle findByKey(AbstractCheck<?> key);

    PlayerConnection findByName(String name);

    void reload();

    /**
     * findByName wins when it finds a match; otherwise names starting with name, ignoring case,
     * are scanned, keeping the smallest length difference, the first found on ties, and returning
     * at once on difference 0. E.g. "ste" against Steve and Stef picks Stef; no match returns
     * null.
     */
    default PlayerConnection findByNameOrPrefix(String name) {
        PlayerConnection account = this.findByName(name);
        if (account != null) {
            return account;
        }
        int minimumDistance = Integer.MAX_VALUE;
        // A fixed locale keeps lower-casing from changing with the default locale.
        String loweredName = name.toLowerCase(Locale.ENGLISH);
        for (PlayerConnection candidate : this.getAllPlayers()) {
            String candidateName = candidate.getName();
            if (!candidateName.toLowerCase(Locale.ENGLISH).startsWith(loweredName)) continue;
            int distance = Math.abs(candidateName.length() - loweredName.length());
            if (distance < minimumDistance) {
                account = candidate;
                minimumDistance = distance;
            }
            if (distance != 0) continue;
            return account;
        }
        return account;
    }

    PlayerConnection findByObject(Object object);

    ChatListener getStore();

    Collection<PlayerConnection> getAllPlayers();

    boolean contains(String name);

    PlayerConnection findByUuid(UUID uuid);
}
