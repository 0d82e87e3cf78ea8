/*
 * Declares an interface with no members, so implementing it adds no behavior.
 */
package com.prisarel.antibot;

public interface ChannelMarker {}
