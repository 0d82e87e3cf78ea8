/*
 * Interface with no members, so implementing it adds no behaviour.
 */
package com.prisarel.antibot;

public interface EmptyMarker16 {
}
