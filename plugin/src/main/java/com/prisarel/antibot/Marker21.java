package com.prisarel.antibot;

/**
 * Marker interface.
 */
public interface Marker21 {
}
