/*
 * A single-method callback that receives an AntiBotPlugin instance to handle.
 */
package com.prisarel.antibot;

public interface PacketHandler10 {

    void handle(AntiBotPlugin packet);

}
