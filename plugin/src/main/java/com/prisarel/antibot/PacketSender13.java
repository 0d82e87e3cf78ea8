/*
 * Declares one method that sends a message followed by any number of further messages.
 */
package com.prisarel.antibot;

public interface PacketSender13 {

    void sendPacket(Object message, Object... messages);

}
