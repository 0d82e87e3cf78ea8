/*
 * Declares one generic get whose return type T is chosen at each call site.
 */
package com.prisarel.antibot;

public interface ValueProvider4 {

    <T> T get();
}
