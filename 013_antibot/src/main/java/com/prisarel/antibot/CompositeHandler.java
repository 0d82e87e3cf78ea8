/*
 * Holds three packet handlers, returns one of them according to an OptionSet, and flushes all of
 * them on close. The primary match is tested first, so options matching both PRIMARY and SECONDARY
 * get the primary handler.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class CompositeHandler implements ConnectionResult {

    protected final WrappedPacket defaultHandler;
    protected final WrappedPacket secondaryHandler;
    protected final WrappedPacket primaryHandler;

    /**
     * May return null, because the constructor accepts null handlers and the chosen one is
     * returned as is.
     */
    @Nullable
    public WrappedPacket select(OptionSet options) {
        if (options.matches(OptionSet.PRIMARY)) {
            return primaryHandler;
        }
        if (options.matches(OptionSet.SECONDARY)) {
            return secondaryHandler;
        }
        return defaultHandler;
    }

    public CompositeHandler(WrappedPacket defaultHandler, WrappedPacket secondaryHandler, WrappedPacket primaryHandler) {
        this.defaultHandler = defaultHandler;
        this.secondaryHandler = secondaryHandler;
        this.primaryHandler = primaryHandler;
    }

    /**
     * Skips null handlers and flushes the rest in the order default, secondary, primary.
     */
    public void close() {
        if (defaultHandler != null) {
            defaultHandler.flush();
        }
        if (secondaryHandler != null) {
            secondaryHandler.flush();
        }
        if (primaryHandler != null) {
            primaryHandler.flush();
        }
    }
}
