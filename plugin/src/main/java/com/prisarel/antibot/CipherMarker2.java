package com.prisarel.antibot;

/**
 * Marker interface.
 */
public interface CipherMarker2 {
}
