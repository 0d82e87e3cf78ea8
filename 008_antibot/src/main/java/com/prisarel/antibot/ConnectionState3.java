/*
 * State of a connection: its profile, open or closed status, port, and an optional session.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionState3 {

    StringPacketFactory getProfile();

    void close();

    @Nullable
    ConnectionHandle5 getSession();

    /**
     * Connections count as not secure unless an implementer overrides this.
     */
    default boolean isSecure() {
        return false;
    }

    int getPort();

    boolean isConnected();

}
