/*
 * Marker interface that adds no members to SettingsReader.
 */
package com.prisarel.antibot;

public interface EmptyContract extends SettingsReader {}
