/*
 * Callback that takes a single untyped object and returns nothing.
 */
package com.prisarel.antibot;

public interface ObjectConsumer {
    void accept(Object o);
}
