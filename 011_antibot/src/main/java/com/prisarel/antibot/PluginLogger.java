/*
 * Logging contract that extends MessageSource: plain info, warn and debug messages, plus error and
 * severe entries that carry a throwable.
 */
package com.prisarel.antibot;

public interface PluginLogger extends MessageSource {

    void info(String paramString);

    void error(String paramString, Throwable paramThrowable);

    void warn(String paramString);

    void severe(String paramString, Throwable paramThrowable);

    void debug(String paramString);
}
