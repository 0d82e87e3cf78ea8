/*
 * Per-connection queries for bot handling: bot and verification checks, state, an optional keyed
 * message, and a switch key computed from connection details.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerChecker {

    boolean isBot(ClientConnection player);

    StateType getStatus(ClientConnection player);

    boolean isVerified(ClientConnection player);

    @Nullable StringProvider getMessage(ClientConnection player, String key);

    SwitchKeyType getSwitchKey(ClientConnection player, int key, String name,
                               int ping, CheckOptions checkOptions);

}
