/*
 * Declares per-player callbacks, plus a lookup that may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface EventHandler2 {

    void handle(PlayerSender player, String value, int opcode);

    void onEvent(PlayerSender player);

    @Nullable
    MessageHolder lookup(PlayerSender playerSender, String s1, boolean cache);
}
