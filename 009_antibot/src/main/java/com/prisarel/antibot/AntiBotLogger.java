package com.prisarel.antibot;

/**
 * Logging contract on a BaseSender, with four levels; error and severe also carry a Throwable.
 */
public interface AntiBotLogger extends BaseSender {

    void info(String message);

    void error(String message, Throwable throwable);

    void warn(String message);

    void debug(String message);

    void severe(String message, Throwable throwable);
}
