package com.prisarel.antibot;

/**
 * Has no members; implementing it only tags a type.
 */
public interface Marker13 {
}
