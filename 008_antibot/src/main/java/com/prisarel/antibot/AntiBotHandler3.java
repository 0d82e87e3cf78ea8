/*
 * Contract for a prioritized handler exposing readiness, an optional connection handle, a packet
 * factory and a close step.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface AntiBotHandler3 {

    int getPriority();

    boolean isReady();

    @Nullable
    ConnectionHandle5 getHandle();

    StringPacketFactory getFactory();

    /**
     * Implementations report inactive unless they override this.
     */
    default boolean isActive() {
        return false;
    }

    void close();
}
