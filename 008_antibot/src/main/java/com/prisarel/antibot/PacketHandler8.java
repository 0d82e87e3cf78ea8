/*
 * Single-method callback that is handed the AntiBotPlugin to act on.
 */
package com.prisarel.antibot;

public interface PacketHandler8 {

    void handle(AntiBotPlugin context);

}
