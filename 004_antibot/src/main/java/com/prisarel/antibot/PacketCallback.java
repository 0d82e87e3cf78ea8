/*
 * A callback that is handed the AntiBotPlugin instance when it runs.
 */
package com.prisarel.antibot;

public interface PacketCallback {
    void accept(AntiBotPlugin plugin);
}
