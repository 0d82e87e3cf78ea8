/*
 * Declares the callbacks for a player's join attempt, resolving that join, and reporting a
 * verified or failed check.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface AntiBotManager {

    void onJoinAttempt(BotPlayer player, String site, int id);

    @Nullable
    NullableText resolveJoin(BotPlayer player, String site, boolean checkProxy);

    void onVerified(BotPlayer player);

    void onFailed(BotPlayer player);

}
