/*
 * Declares no members, so implementers only gain this type as a tag.
 */
package com.prisarel.antibot;

public interface AntiBotMarker3 {
}
