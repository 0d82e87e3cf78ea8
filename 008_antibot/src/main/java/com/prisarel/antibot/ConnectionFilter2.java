/*
 * Defines the checks a filter applies to a ChannelSession2: whether it is blocked or allowed, an
 * evaluation into a ConnectionState2, a marker lookup by name, and its ClientState stats.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionFilter2 {
    boolean isBlocked(ChannelSession2 session);

    boolean isAllowed(ChannelSession2 session);

    ConnectionState2 evaluate(ChannelSession2 session, int number, String text, int count, ConnectionInfo3 info);

    /**
     * This lookup may return null, so callers must check the result before using it.
     */
    @Nullable
    Marker9 findMarker(ChannelSession2 session, String name);

    ClientState getStats(ChannelSession2 session);
}
