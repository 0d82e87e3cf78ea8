/*
 * Validates channel sessions, turns protocol version, hostname and port into a connection state,
 * and finds messages; findMessage may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ProtocolHandler2 {

    boolean isValid(ChannelSession2 session);

    ConnectionState2 process(ChannelSession2 session, int protocolVersion, String hostname, int port, ConnectionInfo3 ctx);

    @Nullable
    Marker9 findMessage(ChannelSession2 event, String message);

    ClientState getSession(ChannelSession2 session);
}
