/*
 * Session operations keyed by PlayerSender, where the lookup by name may return null, so callers
 * must check.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionHandler2 {

    void open(PlayerSender player, String address, int protocol);

    void release(PlayerSender player);

    void remove(PlayerSender player);

    @Nullable MessageHolder lookup(PlayerSender player, String name, boolean allowCache);

}
