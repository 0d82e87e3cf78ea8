/*
 * Checked exception whose fillInStackTrace returns itself, so creating one records no stack trace.
 */
package com.prisarel.antibot;

public class LightweightException9
extends Exception {
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
