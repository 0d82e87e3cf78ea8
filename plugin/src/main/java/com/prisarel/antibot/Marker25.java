/*
 * An empty interface with no members, so implementing it adds only the type.
 */
package com.prisarel.antibot;

public interface Marker25 {
}
