/*
 * Declares per-connection checks for whether a connection is blocked or allowed, and methods to
 * create, find or get its session.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionManager {

     boolean isBlocked(NettyConnection con);

     boolean isAllowed(NettyConnection nettyConnection);

     ConnectionState2 createSession(NettyConnection con, int type, String gameVariant, int antiBotState, final ConnectionInfo3 phase);

     /**
      * Nullable, so callers must handle a session that is not found.
      */
     @Nullable
     ResultValue findSession(NettyConnection conn, String session);

     ClientState getSession(NettyConnection con);
}
