/*
 * Declares an empty marker interface; implementing it adds no methods.
 */
package com.prisarel.antibot;

public interface AntiBotMarker2 {
}
