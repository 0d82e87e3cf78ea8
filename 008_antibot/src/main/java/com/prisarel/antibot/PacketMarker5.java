/*
 * Declares no members; it only tags a subtype of SettingsReader.
 */
package com.prisarel.antibot;

public interface PacketMarker5 extends SettingsReader {
}
