/*
 * Callback interface whose one method acts on the supplied AntiBotConfig.
 */
package com.prisarel.antibot;

public interface PacketHandler {

    void handle(AntiBotConfig config);
}
