/*
 * Marks a settings reader type; it adds no members to SettingsReader.
 */
package com.prisarel.antibot;

public interface PluginConfig extends SettingsReader {

}
