/*
 * Declares an empty marker interface that has no methods of its own.
 */
package com.prisarel.antibot;

public interface CommandFilterMarker {}
