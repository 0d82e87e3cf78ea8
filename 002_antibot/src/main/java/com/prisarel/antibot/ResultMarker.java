/*
 * Declares no members of its own, so an implementor takes on just the ConfigAccessor contract.
 */
package com.prisarel.antibot;

public interface ResultMarker extends ConfigAccessor {
}
