package com.prisarel.antibot;

public interface AntiBotLogger extends ValueProvider {
    public void logInfo(String message);

    public void logDebug(String message);

    public void logError(String message, Throwable throwable);

    public void logWarning(String message, Throwable throwable);

    public void logNotice(String message);
}
