/*
 * Marker interface adding no members to SettingsReader.
 */
package com.prisarel.antibot;

public interface ChannelMarker2 extends SettingsReader {}
