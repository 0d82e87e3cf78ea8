/*
 * Declares a resettable check that reports an allowed flag and a result string, extending
 * ValueProvider.
 */
package com.prisarel.antibot;

public interface BotCheck extends ValueProvider {

	void reset();

	boolean isAllowed();

	String result();
}
