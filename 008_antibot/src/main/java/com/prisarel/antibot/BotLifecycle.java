/*
 * Declares nothing beyond SettingsReader, so implementers gain only that contract under this name.
 */
package com.prisarel.antibot;

public interface BotLifecycle extends SettingsReader {
}
