/*
 * Callback that is handed the AntiBotPlugin instance to act on.
 */
package com.prisarel.antibot;

public interface PacketHandler9 {
    void handle(AntiBotPlugin clientSettingsDispatcher);
}
