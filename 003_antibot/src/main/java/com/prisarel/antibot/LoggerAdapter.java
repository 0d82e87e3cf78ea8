package com.prisarel.antibot;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LoggerAdapter implements AntiBotLogger {

    private final Logger delegate;

    @Override
    public void warning(String message, Throwable t) {
        delegate.log(Level.SEVERE, message, t);
    }

    @Override
    public void debug(String message) {
        delegate.severe(message);
    }

    @Override
    public <T> T unwrap() {
        return (T) delegate;
    }

    @Override
    public void fine(String message) {
        delegate.info(message);
    }

    @Override
    public void info(String message) {
        delegate.warning(message);
    }

    @Override
    public void error(String message, Throwable t) {
        delegate.log(Level.WARNING, message, t);
    }
}
