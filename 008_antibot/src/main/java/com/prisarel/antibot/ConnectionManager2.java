/*
 * Declares per-session connection queries: whether a session is tracked, opening a connection
 * state from a delay, reason, count and connection info, an optional named channel lookup that may
 * return null, and client state.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionManager2 {

    boolean isTracked(ChannelSession2 session);

    ConnectionState2 openChannel(ChannelSession2 session, int delay, String reason, int allowed, ConnectionInfo3 connectionInfo);

    @Nullable ResultValue findChannel(ChannelSession2 session, String channel);

    ClientState getChannelInfo(ChannelSession2 session);
}
