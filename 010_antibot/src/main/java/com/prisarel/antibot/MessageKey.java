/*
 * Single-method callback that takes one value of any type.
 */
package com.prisarel.antibot;

public interface MessageKey {

    void accept(Object value);
}
