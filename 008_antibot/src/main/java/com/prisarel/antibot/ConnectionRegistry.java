/*
 * Declares lookups keyed by a channel session: a verification check, creation of connection state,
 * a handler search by session string that may return null, and client-state retrieval.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionRegistry {

    boolean isVerified(ChannelSession2 channelSession);

    ConnectionState2 createConnection(ChannelSession2 connection, int captchaMode, String inboundHost, int content,  ConnectionInfo3 nextId);

    @Nullable
    Marker9 findHandler(ChannelSession2 connection, String session);

    ClientState getConnectionInfo(ChannelSession2 channelSession);
}
