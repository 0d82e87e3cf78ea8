/*
 * Serializes one or two VarInts depending on the protocol version. Below a threshold the first
 * value precedes the last; otherwise only the last value is sent.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class VersionedIntPacket implements Packet {
    private int lastValue;
    /**
     * This threshold is used by read and versionThreshold by write; both start from the same
     * expression but are separate non-final fields.
     */
    private static int legacyThreshold = Integer.reverse(-1610612736);

    private int firstValue;
    private static int versionThreshold = Integer.reverse(-1610612736);

    public int getLastValue() {
        return this.lastValue;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        if (version < versionThreshold) {
            StringCodec2.writeVarInt(buf, this.firstValue);
        }
        StringCodec2.writeVarInt(buf, this.lastValue);
    }

    public VersionedIntPacket() {}

    @Override
    public void read(ByteBuf buf, int version) {
        // When this is skipped, firstValue keeps whatever it held before, which is zero on a
        // no-argument instance.
        if (version < legacyThreshold) {
            this.firstValue = StringCodec2.readVarInt(buf);
        }
        this.lastValue = StringCodec2.readVarInt(buf);
    }

    public VersionedIntPacket(int firstValue, int lastValue) {
        this.firstValue = firstValue;
        this.lastValue = lastValue;
    }

    public int getFirstValue() {
        return firstValue;
    }

}
