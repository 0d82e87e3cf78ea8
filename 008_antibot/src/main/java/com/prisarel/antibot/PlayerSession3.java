/*
 * Resettable player session state; getError may return null, so callers must check it.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerSession3 {

    StringPacketFactory getHandler();

    void reset();

    @Nullable
    ConnectionHandle5 getError();

    int getRetryCount();

    boolean isConnected();
}
