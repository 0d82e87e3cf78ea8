/*
 * Callbacks a connection filter implements for a player's connect, handshake and disconnect, plus
 * a filter step that may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionFilter {

    void onConnect(PlayerConnection connection);

    void onDisconnect(PlayerConnection connection);

    void onHandshake(PlayerConnection connection, String hostname, int protocol);

    @Nullable NullableText filter(PlayerConnection connection, String username, boolean byCmd);
}
