/*
 * Carries a name, time, count and optional extra string, encoding and decoding them in one fixed
 * order through PacketIO; extra travels only when the protocol is at least 3.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class VerificationPacket implements Packet {

    private String name;
    private int count;
    private long time;
    private String extra;

    /**
     * Reading and writing have separate thresholds; both are 3, so protocol 2 skips extra in both
     * directions.
     */
    private static int EXTRA_MIN_VERSION = 3;
    private static int EXTRA_MIN_VERSION_OUT = 3;

    public VerificationPacket() {}

    public VerificationPacket(String name, long time, int count, String extra) {
        this.name = name;
        this.time = time;
        this.count = count;
        this.extra = extra;
    }

    @Override
    public void read(ByteBuf in, int protocol) {
        // Reads must follow the same order write emits; below the threshold, extra keeps its prior
        // value, null on a fresh instance.
        this.name = PacketIO.readString(in);
        this.time = in.readLong();
        this.count = PacketIO.readVarInt(in);
        if (protocol >= EXTRA_MIN_VERSION) {
            this.extra = PacketIO.readString(in);
        }
    }

    @Override
    public void write(ByteBuf out, int protocol) {
        PacketIO.writeString(out, this.name);
        out.writeLong(this.time);
        PacketIO.writeVarInt(out, this.count);
        if (protocol >= EXTRA_MIN_VERSION_OUT) {
            PacketIO.writeString(out, this.extra);
        }
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public String getExtra() {
        return extra;
    }
}
