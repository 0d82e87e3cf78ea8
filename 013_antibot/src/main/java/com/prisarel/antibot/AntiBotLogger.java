/*
 * Leveled logging contract: error and warn take a throwable, while info, debug and trace take only
 * text.
 */
package com.prisarel.antibot;

public interface AntiBotLogger extends DataSource {

    void error(String message, Throwable throwable);

    void warn(String message, Throwable throwable);

    void info(String message);

    void debug(String message);

    void trace(String message);
}
