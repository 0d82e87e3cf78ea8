package com.prisarel.antibot;

/**
 * Empty marker interface.
 */
public interface Marker12 {
}
