/*
 * Declares a public marker interface; implementing it adds no methods or behavior.
 */
package com.prisarel.antibot;

public interface EventMarker {}
