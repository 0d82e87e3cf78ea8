package com.prisarel.antibot;

public interface PluginLogger extends StatusBase {

    void logDebug(String str);

    void logFine(String str);

    void logError(String str, Throwable th);

    void logWarning(String str, Throwable th);

    void logInfo(String str);

}
