/*
 * Declares no members of its own; it only extends SettingsReader.
 */
package com.prisarel.antibot;

public interface LegacyTextMarker extends SettingsReader {
}
