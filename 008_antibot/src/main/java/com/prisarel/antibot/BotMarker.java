/*
 * Marker type that adds no members of its own to SettingsReader, so implementations take on only
 * SettingsReader's contract.
 */
package com.prisarel.antibot;

public interface BotMarker extends SettingsReader {
}
