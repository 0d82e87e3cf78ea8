/*
 * Declares no methods, so implementing it only tags a type.
 */
package com.prisarel.antibot;

public interface MarkerInterface {}
