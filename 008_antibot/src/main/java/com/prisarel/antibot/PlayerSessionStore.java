/*
 * Contract for per-channel session checks: whether a channel is blocked or whitelisted, creating
 * sessions, finding one by player name, which may return null, and fetching a session record.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerSessionStore {

    boolean isBlocked(ChannelSession2 channel);

    boolean isWhitelisted(ChannelSession2 channel);

    ConnectionState2 createSession(ChannelSession2 channel, int sessionId, String playerName, int protocolId, ConnectionInfo3 connection);

    @Nullable
    Marker9 findSession(ChannelSession2 channel, String playerName);

    ClientState getSessionRecord(ChannelSession2 session);
}
