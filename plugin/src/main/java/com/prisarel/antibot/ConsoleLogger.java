package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plugin's console log, used statically from everywhere. Written from its callers: the class is missing from
 * every part of the first commit.
 */
public final class ConsoleLogger {

    private static final Logger logger = Logger.getLogger(ConsoleLogger.class.getName());
    private static volatile boolean debug;

    private ConsoleLogger() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static void debug(String message) {
        if (debug) {
            logger.info(message);
        }
    }

    public static void info(String message) {
        logger.info(message);
    }

    public static void log(String message) {
        logger.info(message);
    }

    public static void log(String message, Throwable thrown) {
        logger.log(Level.WARNING, message, thrown);
    }

    public static void logMessage(String message) {
        logger.info(message);
    }

    public static void warn(String message) {
        logger.warning(message);
    }

    public static void error(String message) {
        logger.severe(message);
    }

    public static void error(String message, Throwable thrown) {
        logger.log(Level.SEVERE, message, thrown);
    }

    public static void logError(String message, Throwable thrown) {
        logger.log(Level.SEVERE, message, thrown);
    }

    public static void logException(String message, Throwable thrown) {
        logger.log(Level.SEVERE, message, thrown);
    }
}
