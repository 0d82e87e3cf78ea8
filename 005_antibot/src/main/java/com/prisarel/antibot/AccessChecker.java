/*
 * Declares the checks run against a ClientConnection: an allow test, name authentication that may
 * yield null, profile lookup, session creation and a permission test.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface AccessChecker {

    boolean isAllowed(ClientConnection user);

    @Nullable
    Tag authenticate(ClientConnection user, String playerName);

    ToggleKind lookupProfile(ClientConnection user);

    PhaseKind createSession(ClientConnection user, int protocolVersion, String hostname, int port, extra extra2);

    boolean hasPermission(ClientConnection user);
}
