package com.prisarel.antibot;

public class LightweightException4 extends RuntimeException {
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
