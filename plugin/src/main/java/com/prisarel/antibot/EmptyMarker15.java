/*
 * A public interface with no members, which types can implement only as a marker.
 */
package com.prisarel.antibot;

public interface EmptyMarker15 {
}
