/*
 * Marker interface with no members; it only tags the types that implement it.
 */
package com.prisarel.antibot;

public interface ProtocolMarker3 {
}
