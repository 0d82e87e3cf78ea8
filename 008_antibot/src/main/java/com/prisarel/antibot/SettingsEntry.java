/*
 * Holder pairing a NameEntry and value with a SettingsReader; all three fields are final.
 */
package com.prisarel.antibot;

public class SettingsEntry {
	final NameEntry entry;
	final Object value;
	final SettingsReader reader;

	SettingsEntry(SettingsReader reader, NameEntry entry, Object value) {
		this.reader = reader;
		this.entry = entry;
		this.value = value;
	}
}
