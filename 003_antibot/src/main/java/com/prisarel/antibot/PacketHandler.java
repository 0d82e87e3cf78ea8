/*
 * Defines one callback that takes the AntiBotPlugin instance to act on.
 */
package com.prisarel.antibot;

public interface PacketHandler {
	void handle(AntiBotPlugin plugin);
}
