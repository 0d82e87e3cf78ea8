/*
 * Holds three optional packet handlers, picks one of them from a FieldSet, and lets reset clear
 * whichever are present.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class HandlerTriple implements Tag {

    protected final VarIntPacket fallback;
    protected final VarIntPacket alternateHandler;
    protected final VarIntPacket primaryHandler;

    public void reset() {
        if (fallback != null) fallback.clear();
        if (alternateHandler != null) alternateHandler.clear();
        if (primaryHandler != null) primaryHandler.clear();
    }

    @Nullable
    public VarIntPacket select(FieldSet settings) {
        // NAMED is tested before CUSTOM, so settings holding both get primaryHandler; with neither
        // flag, fallback is returned, and that may be null.
        if (settings.contains(FieldSet.NAMED)) {
            return primaryHandler;
        } else if (settings.contains(FieldSet.CUSTOM)) {
            return alternateHandler;
        } else {
            return fallback;
        }
    }
}
