/*
 * An empty class that only declares that it implements PluginListener.
 */
package com.prisarel.antibot;

public class ExtendedSettingsView implements PluginListener {}
