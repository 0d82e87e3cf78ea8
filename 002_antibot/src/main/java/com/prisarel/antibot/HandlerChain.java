/*
 * Holds up to three packet handlers, any of which may be null, and exposes them as one
 * PlayerSession. dispatch runs each handler that is present in the fixed order primary, secondary,
 * tertiary.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class HandlerChain implements PlayerSession {
    protected final PacketHandler secondaryHandler;
    protected final PacketHandler tertiaryHandler;
    protected final PacketHandler primaryHandler;

    public void dispatch() {
        if (this.primaryHandler != null) {
            this.primaryHandler.dispatch();
        }
        if (this.secondaryHandler != null) {
            this.secondaryHandler.dispatch();
        }
        if (this.tertiaryHandler != null) {
            this.tertiaryHandler.dispatch();
        }
    }

    public HandlerChain(final PacketHandler primary, final PacketHandler secondary, final PacketHandler tertiary) {
        this.primaryHandler = primary;
        this.secondaryHandler = secondary;
        this.tertiaryHandler = tertiary;
    }

    /**
     * The tertiaryKind check runs first, so a type containing both kinds gets the tertiary
     * handler; anything else falls back to primary, and the result is null when the chosen slot
     * was built empty.
     */
    @Nullable
    public PacketHandler selectHandler(final PacketBufferType type) {
        if (type.contains(PacketBufferType.tertiaryKind)) {
            return this.tertiaryHandler;
        }
        if (type.contains(PacketBufferType.secondaryKind)) {
            return this.secondaryHandler;
        }
        return this.primaryHandler;
    }
}
