/*
 * Contract for classifying a session as bot or verified, reading its client state, and creating
 * connection state.
 */
package com.prisarel.antibot;

public interface PlayerCheckFilter {

    ClientState getStatus(ChannelSession2 session);

    boolean isBot(ChannelSession2 player);

    boolean isVerified(ChannelSession2 player);

    ConnectionState2 createSession(ChannelSession2 player, int id, String domain, int port, ConnectionInfo3 connectionInfo);
}
