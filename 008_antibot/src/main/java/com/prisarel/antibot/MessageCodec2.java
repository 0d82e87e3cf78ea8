/*
 * Adds no members of its own to SettingsReader.
 */
package com.prisarel.antibot;

public interface MessageCodec2 extends SettingsReader {
}
