/*
 * Carries a name, session id, count and extra string, and moves them to and from a ByteBuf in a
 * fixed order. The order is string, long, VarInt, then the extra string only when the protocol
 * version reaches a threshold. write and read must keep the same order, or every field after the
 * first mismatch is misread.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class UpdatePacket
        implements ByteBufCodec2 {
    /**
     * write checks writeGate and read checks readGate, so the two must match for the extra string
     * to round-trip.
     */
    private static int writeGate = (0xC0000000 >>> 126 | 0xC0000000 << ~126 + 1) & ~0;
    private String name;
    private String extra;
    private int count;
    private static int readGate = Integer.reverse(-1073741824);
    private long sessionId;

    public long getSessionId() {
        return this.sessionId;
    }

    @Override
    public void write(ByteBuf byteBuf, int version) {
        VarIntReader.writeNullableString(byteBuf, this.name);
        byteBuf.writeLong(this.sessionId);
        VarIntReader.writeVarInt(byteBuf, this.count);
        // newer versions also carry the extra string
        if (version >= writeGate) {
            VarIntReader.writeNullableString(byteBuf, this.extra);
        }
    }

    public int getCount() {
        return this.count;
    }

    public String getName() {
        return this.name;
    }

    public UpdatePacket(String name, long sessionId, int count, String extra) {
        this.name = name;
        this.sessionId = sessionId;
        this.count = count;
        this.extra = extra;
    }

    /**
     * Used when decoding: the fields keep their defaults until read fills them.
     */
    public UpdatePacket() {
    }

    public String getExtra() {
        return this.extra;
    }

    @Override
    public void read(ByteBuf byteBuf, int version) {
        this.name = VarIntReader.readString(byteBuf);
        this.sessionId = byteBuf.readLong();
        this.count = VarIntReader.readVarInt(byteBuf);
        // Below the threshold, extra is not assigned, so a reused instance keeps its earlier
        // value.
        if (version >= readGate) {
            this.extra = VarIntReader.readString(byteBuf);
        }
    }
}
