/*
 * Marker interface with no members; implementing it adds no methods.
 */
package com.prisarel.antibot;

public interface PacketMarker4 {
}
