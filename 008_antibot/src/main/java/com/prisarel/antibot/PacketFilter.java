/*
 * Contract that derives a ClientState from a ChannelSession2 and answers whether that session is
 * allowed or blocked.
 */
package com.prisarel.antibot;

public interface PacketFilter {

    ClientState resolve(ChannelSession2 session);

    boolean isAllowed(ChannelSession2 session);

    boolean isBlocked(ChannelSession2 session);

}
