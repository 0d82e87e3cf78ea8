/*
 * Declares no members of its own and only inherits those of SettingsReader.
 */
package com.prisarel.antibot;

public interface Listener3 extends SettingsReader {
}
