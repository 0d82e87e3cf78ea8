/*
 * Packet with a name, timestamp, count and token, encoded in the same field order by read and
 * write, with strings and the count going through VarIntStringCodec. The token is only on the wire
 * when the protocol version reaches a threshold. Incoming packets use the empty constructor and
 * then read; outgoing ones use the full constructor.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SessionPacket implements Packet2 {

    private String name;
    private long timestamp;
    private String token;
    private int count;

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Integer.reverse of 0xC0000000 sets bits 0 and 1, giving 3, and both thresholds start at that
     * value. For example, version 2 neither reads nor writes the token, which then stays null
     * after read.
     */
    private static int tokenVersionOut = Integer.reverse(-1073741824);
    private static int tokenVersion = tokenVersionOut;

    public SessionPacket(String name, long timestamp, int count, String token) {
        this.name = name;
        this.timestamp = timestamp;
        this.count = count;
        this.token = token;
    }

    public SessionPacket() {
    }

    public String getName() {
        return name;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.name = VarIntStringCodec.readString(buf);
        this.timestamp = buf.readLong();
        this.count = VarIntStringCodec.readVarInt(buf);
        if (version >= tokenVersion) {
            this.token = VarIntStringCodec.readString(buf);
        }
    }

    public String getToken() {
        return token;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        VarIntStringCodec.writeString(buf, name);
        buf.writeLong(timestamp);
        VarIntStringCodec.writeVarInt(buf, count);
        if (version >= tokenVersionOut) {
            VarIntStringCodec.writeString(buf, token);
        }
    }
}
