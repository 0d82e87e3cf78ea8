package com.prisarel.antibot;

public interface PluginLogger extends DataStoreListener {

    void error(String message, Throwable t);

    void info(String message);

    void warn(String message, Throwable t);

    void debug(String message);

    void trace(String message);
}
