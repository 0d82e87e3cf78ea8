package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SessionInfo
        implements Packet2 {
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
        PacketCodec.writeDefaultString(byteBuf, this.name);
        byteBuf.writeLong(this.sessionId);
        PacketCodec.writeVarInt(byteBuf, this.count);
        // newer versions also carry the extra string
        if (version >= writeGate) {
            PacketCodec.writeDefaultString(byteBuf, this.extra);
        }
    }

    public int getCount() {
        return this.count;
    }

    public String getName() {
        return this.name;
    }

    public SessionInfo(String name, long sessionId, int count, String extra) {
        this.name = name;
        this.sessionId = sessionId;
        this.count = count;
        this.extra = extra;
    }

    public SessionInfo() {
    }

    public String getExtra() {
        return this.extra;
    }

    @Override
    public void read(ByteBuf byteBuf, int version) {
        this.name = PacketCodec.readDefaultString(byteBuf);
        this.sessionId = byteBuf.readLong();
        this.count = PacketCodec.readVarInt(byteBuf);
        if (version >= readGate) {
            this.extra = PacketCodec.readDefaultString(byteBuf);
        }
    }
}
