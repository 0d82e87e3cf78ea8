/*
 * Connection type that also accepts incoming String input through receive.
 */
package com.prisarel.antibot;

public interface MessageReceiver extends Connection2 {
    void receive(String in);
}
