package com.prisarel.antibot;

/**
 * Declares no methods; implementing it only tags a type.
 */
public interface MarkerInterface2 {
    // marker only
}
