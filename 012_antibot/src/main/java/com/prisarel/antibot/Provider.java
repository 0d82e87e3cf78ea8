/*
 * One generic method, whose result type T is chosen by inference at each call site.
 */
package com.prisarel.antibot;

public interface Provider {

    <T> T provide();
}
