/*
 * Declares no members, so implementing it only adds this type to a class.
 */
package com.prisarel.antibot;

public interface EmptyMarker21 {
}
