/*
 * Marker interface with no methods; implementers only gain the type.
 */
package com.prisarel.antibot;

public interface PacketMarker6 {
}
