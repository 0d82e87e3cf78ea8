/*
 * Player state: whether online, how many attempts, and whether blocked.
 */
package com.prisarel.antibot;

public interface PlayerStatus extends Supplier2 {

    boolean isOnline();

    int getAttempts();

    boolean isBlocked();
}
