/*
 * Adds no members of its own to what it inherits from SettingsReader.
 */
package com.prisarel.antibot;

public interface ChannelPacketSender extends SettingsReader {
}
