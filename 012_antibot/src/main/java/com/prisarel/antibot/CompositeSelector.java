/*
 * Returns one of three packets chosen by the context. FALLBACK is tested before SECONDARY, so a
 * context matching both gets fallback, and any other context gets primary. close releases each
 * packet that is not null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CompositeSelector implements PayloadMarker {

    protected final VarIntPacket primary;
    protected final VarIntPacket secondary;
    protected final VarIntPacket fallback;

    @Nullable
    public VarIntPacket select(PacketContext ctx) {
        if (ctx.matches(PacketContext.FALLBACK)) {
            return fallback;
        }
        if (ctx.matches(PacketContext.SECONDARY)) {
            return secondary;
        }
        return primary;
    }

    public void close() {
        if (primary != null) primary.release();
        if (secondary != null) secondary.release();
        if (fallback != null) fallback.release();
    }
}
