/*
 * Sends one or more message objects on a channel given only as an Object.
 */
package com.prisarel.antibot;

public interface MessageHandler {

    void sendPacket(Object channel, Object... messages);

}
