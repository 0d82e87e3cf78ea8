/*
 * Declares no members, so it serves only as a type marker.
 */
package com.prisarel.antibot;

public interface Marker27 {
}
