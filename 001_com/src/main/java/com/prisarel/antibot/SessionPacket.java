/*
 * Holds a player session record and serializes it to and from a ByteBuf. Reads must mirror the
 * write order of name, timestamp and attempts. The extra string is only present at or above a
 * version threshold.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SessionPacket implements PacketPart {

    private String name;
    private long timestamp;
    private int attempts;
    private String extra;

    //region getters
    public String getName() {return name;}

    public long getTimestamp() {return timestamp;}

    public int getAttempts() {return attempts;}

    public String getExtra() {return extra;}
    //endregion

    public SessionPacket(String playerName, long timestamp, int attempts, String ext) {
        this.name = playerName;
        this.timestamp = timestamp;
        this.attempts = attempts;
        this.extra = ext;
    }

    /**
     * The fields stay at their defaults until readExtraVersion fills them.
     */
    public SessionPacket() {
    }

    private static int readThreshold = Integer.reverse(-1073741824);
    private static int writeThreshold = Integer.rotateLeft(100663296, -57);

    @Override
    public void readExtraVersion(ByteBuf buf, int version) {
        // The order is string, raw 8-byte long, then codec int, matching writeExtraVersion
        // exactly.
        name = ByteBufCodec.readString(buf);
        timestamp = buf.readLong();
        attempts = ByteBufCodec.readInt(buf);

        // Below the threshold, extra is left untouched, which is null on an instance built with
        // the no-arg constructor.
        if (version >= readThreshold) {
            extra = ByteBufCodec.readString(buf);
        }
    }

    @Override
    public void writeExtraVersion(ByteBuf buf, int version) {
        ByteBufCodec.writeString(buf, name);
        buf.writeLong(timestamp);
        ByteBufCodec.writeInt(buf, attempts);

        // Older versions get no extra field, so their readers stop after attempts.
        if (version >= writeThreshold) {
            ByteBufCodec.writeString(buf, extra);
        }
    }
}
