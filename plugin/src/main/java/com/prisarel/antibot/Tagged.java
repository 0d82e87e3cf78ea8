/*
 * Marker interface with no members; implementing it adds no behaviour.
 */
package com.prisarel.antibot;

public interface Tagged {
}
