/*
 * Connection type that can also be sent a text message.
 */
package com.prisarel.antibot;

public interface MessageSender7 extends Connection2 {

    void send(String message);
}
