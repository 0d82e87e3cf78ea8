/*
 * Marker type that only inherits MessageHandler's members, adding none.
 */
package com.prisarel.antibot;

public interface AntiBotListener5 extends MessageHandler {}
