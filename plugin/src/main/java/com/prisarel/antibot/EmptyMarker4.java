/*
 * Declares no members, so implementing it adds a type but no behavior.
 */
package com.prisarel.antibot;

public interface EmptyMarker4 {}
