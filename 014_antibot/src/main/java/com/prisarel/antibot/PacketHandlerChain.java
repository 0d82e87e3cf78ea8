/*
 * Keeps up to three prebuilt encoded packets and picks one for each PacketContext. It tests
 * matches in a fixed order: keyLongK first, then varIntLimit53, and otherwise falls back. Any
 * variant may be null, so selection can return null. release frees each variant that is present.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

/**
 * Holds up to three encoded packet variants and picks one of them for a given packet context.
 */
public class PacketHandlerChain implements PacketHandler {

    protected final EncodedPacket zoneHandler;
    protected final EncodedPacket keyHandler;
    protected final EncodedPacket fallbackHandler;

    /**
     * The parameter order (fallback, zone, key) differs from the field order, so callers must pass
     * the fallback first.
     */
    public PacketHandlerChain(EncodedPacket fallbackHandler, EncodedPacket zoneHandler, EncodedPacket keyHandler) {
        this.fallbackHandler = fallbackHandler;
        this.zoneHandler = zoneHandler;
        this.keyHandler = keyHandler;
    }

    /**
     * Because the key check comes first, a context that matches both constants gets keyHandler.
     */
    public @Nullable EncodedPacket selectHandler(PacketContext context) {
        if (context.matches(PacketContext.keyLongK)) {
            return this.keyHandler;
        }
        if (context.matches(PacketContext.varIntLimit53)) {
            return this.zoneHandler;
        }
        return this.fallbackHandler;
    }

    /**
     * The null checks allow a chain built with missing variants.
     */
    public void release() {
        if (this.fallbackHandler != null) {
            this.fallbackHandler.release();
        }
        if (this.zoneHandler != null) {
            this.zoneHandler.release();
        }
        if (this.keyHandler != null) {
            this.keyHandler.release();
        }
    }


}
