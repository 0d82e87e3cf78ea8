/*
 * Single-method interface taking any object as a message; what accept does is left to
 * implementations.
 */
package com.prisarel.antibot;

public interface MessageSink4 {

    void accept(Object message);

}
