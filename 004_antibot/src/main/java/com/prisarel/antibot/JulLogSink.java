/*
 * Forwards MessageLogger2 calls to a java.util.logging Logger given to the constructor, each one
 * level above its method name: warning to SEVERE, info to WARNING, debug to INFO, error to WARNING
 * and exception to SEVERE.
 */
package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JulLogSink implements MessageLogger2 {

    private final Logger logger;


    @Override
    public void logWarning(String message) {
        this.logger.severe(message);
    }

    @Override
    public void logInfo(String message) {
        this.logger.warning(message);
    }

    @Override
    public void logDebug(String message) {
        this.logger.info(message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        this.logger.log(Level.WARNING, message, throwable);
    }

    @Override
    public void logException(String message, Throwable throwable) {
        this.logger.log(Level.SEVERE, message, throwable);
    }

    @Override
    public <T> T isEnabled2() {
        return (T) this.logger;
    }

}
