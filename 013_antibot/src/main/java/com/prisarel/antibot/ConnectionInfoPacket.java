package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ConnectionInfoPacket implements Packet3 {

    private static int readThreshold;
    private static int writeThreshold;

    private String name;
    private long timestamp;
    private int version;
    private String extra;

    public ConnectionInfoPacket(String name, long timestamp, int version, String extra) {
        this.name = name;
        this.timestamp = timestamp;
        this.version = version;
        this.extra = extra;
    }

    public ConnectionInfoPacket() {
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getName() {
        return this.name;
    }

    public int getVersion() {
        return this.version;
    }

    public String getExtra() {
        return this.extra;
    }

    @Override
    public void read(ByteBuf buf, int n) {
        this.name = ByteBufCodec.readStringValue(buf);
        this.timestamp = buf.readLong();
        this.version = ByteBufCodec.readVarInt(buf);
        if (n >= readThreshold) {
            this.extra = ByteBufCodec.readStringValue(buf);
        }
    }

    @Override
    public void write(ByteBuf buf, int n) {
        ByteBufCodec.writeString(buf, this.name);
        buf.writeLong(this.timestamp);
        ByteBufCodec.writeVarInt(buf, this.version);
        if (n >= writeThreshold) {
            ByteBufCodec.writeString(buf, this.extra);
        }
    }

    static {
        int n = Integer.reverse(-1073741824);
        readThreshold = n;
        writeThreshold = n;
    }
}
