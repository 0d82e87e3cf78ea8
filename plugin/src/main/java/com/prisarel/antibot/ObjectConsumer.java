/*
 * Callback taking one untyped Object, with no return value or checked exceptions.
 */
package com.prisarel.antibot;

public interface ObjectConsumer {

    void accept(Object object);
}
