package com.prisarel.antibot;

public interface Logger2 extends Provider {

	String prefix();

	boolean isSilenced(String prefix);

	void log(String log);

	default void logFormatted(String format, Object ... args) {
		log(String.format(format, args));
	}

	default LogLevel level() {
		// Implementations that are PlayerSession report SESSION, and all others report DEFAULT.
		return this instanceof PlayerSession ? LogLevel.SESSION : LogLevel.DEFAULT;
	}
}
