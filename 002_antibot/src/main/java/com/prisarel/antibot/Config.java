/*
 * Extends MessageTarget with one more method that sends a single string message.
 */
package com.prisarel.antibot;

public interface Config extends MessageTarget {

    void sendMessage2(String message1);
}
