/*
 * Single-method interface applying an action to an AntiBotPlugin, implementable by lambda.
 */
package com.prisarel.antibot;

public interface SettingsConsumer {

	void accept(AntiBotPlugin plugin);
}
