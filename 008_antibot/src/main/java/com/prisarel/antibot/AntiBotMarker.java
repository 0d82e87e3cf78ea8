/*
 * Empty interface that only adds the MessageSink5 supertype to implementers.
 */
package com.prisarel.antibot;

public interface AntiBotMarker extends MessageSink5 {}
