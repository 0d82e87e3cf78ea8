/*
 * Empty interface with no members; implementing it only tags a type.
 */
package com.prisarel.antibot;

public interface Marker6 {}
