/*
 * Picks one of three handlers based on what the protocol version supports, checking the first
 * version before the second and falling back otherwise. On close it flushes each handler that is
 * set.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class BotResponse implements BotResult {

    protected final VarIntSized secondHandler;
    protected final VarIntSized firstHandler;
    protected final VarIntSized fallbackHandler;

    public BotResponse(VarIntSized fallback, VarIntSized second, VarIntSized first) {
        this.fallbackHandler = fallback;
        this.secondHandler = second;
        this.firstHandler = first;
    }

    @Override
    public @Nullable
    VarIntSized selectHandler(ProtocolVersion context) {
        // Order matters here: a context that supports both versions gets firstHandler. The chosen
        // handler is not null-checked, so the result may be null.
        if (context.supports(ProtocolVersion.FIRST_VERSION))
            return firstHandler;
        if (context.supports(ProtocolVersion.SECOND_VERSION))
            return secondHandler;
        return fallbackHandler;
    }

    /**
     * Null handlers are skipped, so a response can be built with some handlers missing.
     */
    public void close() {
        if (fallbackHandler != null)
            fallbackHandler.flush();
        if (secondHandler != null) {
            secondHandler.flush();
        }
        if (firstHandler != null) {
            firstHandler.flush();
        }
    }
}
