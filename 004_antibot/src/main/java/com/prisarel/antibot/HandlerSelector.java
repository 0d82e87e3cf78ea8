/*
 * Chooses one of three packet frames for a LoadMode and releases all three on close.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class HandlerSelector implements HandlerResolver {

    protected final PacketFrame handshakeHandler, defaultHandler, secondaryHandler;

    public HandlerSelector(PacketFrame defaultHandler, PacketFrame secondaryHandler, PacketFrame handshakeHandler) {
        this.defaultHandler = defaultHandler;
        this.secondaryHandler = secondaryHandler;
        this.handshakeHandler = handshakeHandler;
    }

    @Override
    @Nullable
    public PacketFrame select(LoadMode mode) {
        // PRIMARY is tested first, so a mode that matches both PRIMARY and SECONDARY gets the
        // handshake handler. A mode that matches neither falls back to the default handler. The
        // result is null when the chosen handler was null.
        if (mode.matches(LoadMode.PRIMARY)) return handshakeHandler;
        if (mode.matches(LoadMode.SECONDARY)) return secondaryHandler;
        return defaultHandler;
    }

    @Override
    public void close() {
        // Each handler is null-checked, so a selector built with missing handlers can still be
        // closed.
        if (defaultHandler != null) defaultHandler.release();
        if (secondaryHandler != null) secondaryHandler.release();
        if (handshakeHandler != null) handshakeHandler.release();
    }
}
