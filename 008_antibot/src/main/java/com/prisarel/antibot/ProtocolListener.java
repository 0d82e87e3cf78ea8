/*
 * Adds no members of its own, so it only exposes what SettingsReader declares.
 */
package com.prisarel.antibot;

public interface ProtocolListener extends SettingsReader {
}
