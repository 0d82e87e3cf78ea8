/*
 * Marker interface that adds no members to MessageSink4.
 */
package com.prisarel.antibot;

public interface ExtendedMarker extends MessageSink4 {}
