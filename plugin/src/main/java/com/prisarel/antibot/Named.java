/*
 * Single-method interface for types that report a name string through getName.
 */
package com.prisarel.antibot;

public interface Named {

    String getName();

}
