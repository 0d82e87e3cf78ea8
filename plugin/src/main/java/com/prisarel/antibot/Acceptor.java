/*
 * Callback that takes one untyped parameter object.
 */
package com.prisarel.antibot;

public interface Acceptor {

    void accept(Object params);
}
