/*
 * Exposes a single name accessor for objects that have a name.
 */
package com.prisarel.antibot;

public interface Identifiable {

    String getName();
}
