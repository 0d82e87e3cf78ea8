/*
 * Final class pairing a player name with a ConnectionState profile.
 */
package com.prisarel.antibot;

public final class SessionData {

    private String playerName;
    private ConnectionState profile;

    public SessionData() {
    }
}
