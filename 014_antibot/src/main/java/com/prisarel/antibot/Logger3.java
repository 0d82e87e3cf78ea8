/*
 * Logging contract that adds printf-style logging and a level chosen by type: JoinGuard instances
 * report GUARD, and all others report PLAIN.
 */
package com.prisarel.antibot;

public interface Logger3 extends ValueSupplier {

    void log(String message);

    String getName();

    boolean isEnabled(String name);

    default void log(String format, Object ... args) {
        this.log(String.format(format, args));
    }

    default LogLevel getLevel() {
        return this instanceof JoinGuard ? LogLevel.GUARD : LogLevel.PLAIN;
    }
}
