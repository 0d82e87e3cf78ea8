/*
 * Encodes and decodes a packet made of a name, a timestamp, a count and an optional extra string
 * on a Netty ByteBuf. readFrom and writeTo handle the fields in the same order. The extra string
 * is read or written only when the protocol version reaches a threshold held in a static field.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ClientInfoPacket implements PacketCodec {

    private String extra;
    private static int writeExtraVersion = (6 >>> 1 | 6 << -1) & ~0;
    private int count;
    private static int readExtraVersion = 12582912 >>> 214 | 12582912 << ~214 + 1;
    private long timestamp;
    private String name;

    public ClientInfoPacket() {
    }

    @Override
    public void readFrom(ByteBuf buf, int version) {
        // The order here is string, 8-byte long, VarInt, then the optional string, and it must
        // match writeTo or the fields after any mismatch are misread.
        this.name = ByteBufCodec2.readString(buf);
        this.timestamp = buf.readLong();
        this.count = ByteBufCodec2.readVarInt(buf);
        // Below the threshold, extra keeps its current value, which is null on an instance made
        // with the no-argument constructor.
        if (version >= readExtraVersion) {
            this.extra = ByteBufCodec2.readString(buf);
        }
    }

    public ClientInfoPacket(String name, long timestamp, int count, String extra) {
        this.name = name;
        this.timestamp = timestamp;
        this.count = count;
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeTo(ByteBuf buf, int version) {
        ByteBufCodec2.writeString(buf, this.name);
        buf.writeLong(this.timestamp);
        ByteBufCodec2.writeVarInt(buf, this.count);
        // Older versions get no extra field at all, so the encoded packet ends right after the
        // VarInt count.
        if (version >= writeExtraVersion) {
            ByteBufCodec2.writeString(buf, this.extra);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getExtra() {
        return extra;
    }

    public int getCount() {
        return count;
    }
}
