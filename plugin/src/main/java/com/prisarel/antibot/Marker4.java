/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.prisarel.antibot;

public interface Marker4 {}
