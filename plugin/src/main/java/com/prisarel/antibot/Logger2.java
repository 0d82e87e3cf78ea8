package com.prisarel.antibot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plugin's static log: messages go to the plugin's java.util.logging logger. It also holds the message filters
 * that the console log filters (LogFilter3, DecryptingLogFilter) ask about each message.
 */
public final class Logger2 {

    private static final Logger LOGGER = Logger.getLogger("AntiBot");

    private static final List<MessageFilter5> FILTERS = new CopyOnWriteArrayList<>();

    private Logger2() {
    }

    public static void log(String message) {
        LOGGER.info(message);
    }

    public static void log(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void logInfo(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void warn(String message, Throwable throwable) {
        LOGGER.log(Level.WARNING, message, throwable);
    }

    public static void error(String message) {
        LOGGER.severe(message);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }

    public static void logError(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }

    public static List<MessageFilter5> filters() {
        return FILTERS;
    }

    public static List<MessageFilter5> getFilters() {
        return FILTERS;
    }
}
