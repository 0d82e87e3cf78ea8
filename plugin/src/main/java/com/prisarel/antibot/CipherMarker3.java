package com.prisarel.antibot;

/**
 * Declares no members, so it only tags the types that implement it.
 */
public interface CipherMarker3 {
}
