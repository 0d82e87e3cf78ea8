/*
 * Declares a Messenger2 that can also send a text message.
 */
package com.prisarel.antibot;

public interface MessageSender extends Messenger2 {

    void sendMessage(String message);

}
