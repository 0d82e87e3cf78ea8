/*
 * MessageSink5 subtype with one callback that receives a String.
 */
package com.prisarel.antibot;

public interface StringHandler extends MessageSink5{

    void handle(String string);

}
