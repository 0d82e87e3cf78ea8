/*
 * Contract for deciding how an incoming connection is treated. resolveKind classifies a join
 * attempt, and the other methods query status, permission, blocking or an optional keyed entry.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface LoginGate {
    JoinResult resolveKind(RemoteConnection socketAddress, int handshake, String name, int limit, JoinEvent event);

    CheckResult getStatus(RemoteConnection connection);

    boolean isAllowed(RemoteConnection connection);

    @Nullable
    ConfigBridge findEntry(RemoteConnection connection, String key);

    boolean isBlocked(RemoteConnection connection);
}
