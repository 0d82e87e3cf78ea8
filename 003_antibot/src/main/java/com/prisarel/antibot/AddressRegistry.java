/*
 * Declares the per-connection queries an implementation answers; findEntry may return null, as its
 * annotation permits, while the other methods declare no nullability.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface AddressRegistry {

    @Nullable AddressResult findEntry(PlayerConnection connection, String label);

    FlagKind lookup(PlayerConnection connection);

    CipherMode create(PlayerConnection connection, int protocol, String host, int port, CreateOptions options);

    boolean isAllowed(PlayerConnection connection);

    boolean isBanned(PlayerConnection connection);

}
