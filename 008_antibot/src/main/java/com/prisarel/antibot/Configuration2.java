/*
 * Adds no members of its own; it exposes the SettingsReader contract under another type.
 */
package com.prisarel.antibot;

public interface Configuration2
extends SettingsReader {
}
