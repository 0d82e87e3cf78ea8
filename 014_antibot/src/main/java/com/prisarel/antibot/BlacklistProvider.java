/*
 * Declares per-connection checks: evaluating a connection into a FilterResult2, reporting its
 * checked and allowed states and phase, and finding a possibly null PacketHandler.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface BlacklistProvider {

    FilterResult2 evaluate(ClientConnection connection, int connectionAge, String playerName, int accountCount, ChannelStatus player);

    boolean isChecked(ClientConnection connection);

    @Nullable
    PacketHandler findHandler(ClientConnection connection, String playerName);

    boolean isAllowed(ClientConnection connection);

    PhaseKind getPhase(ClientConnection connection);
}
