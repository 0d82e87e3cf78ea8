/*
 * Unchecked exception that carries only a message; initCause ignores its argument, so no cause is
 * ever attached.
 */
package com.prisarel.antibot;

public class CauselessException
extends RuntimeException {
    public CauselessException(String string) {
        super(string);
    }

    @Override
    public synchronized Throwable initCause(Throwable throwable) {
        return this;
    }
}
