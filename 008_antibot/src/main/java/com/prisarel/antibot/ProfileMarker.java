/*
 * Marker type that adds no members of its own to SettingsReader.
 */
package com.prisarel.antibot;

public interface ProfileMarker extends SettingsReader {}
