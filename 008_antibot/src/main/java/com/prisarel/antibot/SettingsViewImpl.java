/*
 * An empty class that only declares that it implements ConfigurableListener.
 */
package com.prisarel.antibot;

public class SettingsViewImpl implements ConfigurableListener {}
