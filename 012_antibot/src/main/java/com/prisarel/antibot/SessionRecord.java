/*
 * Holds a session's name, timestamp, version and an optional extra string, and moves them to and
 * from a ByteBuf in a fixed field order. decode4 and encode must keep the same order and the same
 * version gate, because extra is on the wire only from protocol version 3.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Getter;

public class SessionRecord implements ByteBufCodec {

    private static final int extraReadMinVersion = 3;
    private static final int extraWriteMinVersion = 3;

    @Getter private String name;
    @Getter private long timestamp;
    @Getter private int version;
    @Getter private String extra;

    public SessionRecord() {}

    public SessionRecord(String name, long timestamp, int version, String extra) {
        this.name = name;
        this.timestamp = timestamp;
        this.version = version;
        this.extra = extra;
    }

    @Override
    public void decode4(ByteBuf buf, int protocolVersion) {
        this.name = BufferIo.readString(buf);
        this.timestamp = buf.readLong();
        this.version = BufferIo.readVarInt(buf);
        // Below version 3, extra is not read and keeps its earlier value, which is null on an
        // instance made with the no-arg constructor.
        if (protocolVersion >= extraReadMinVersion) {
            this.extra = BufferIo.readString(buf);
        }
    }

    @Override
    public void encode(ByteBuf buf, int protocolVersion) {
        BufferIo.writeString(buf, this.name);
        buf.writeLong(this.timestamp);
        BufferIo.writeVarInt(buf, this.version);
        if (protocolVersion >= extraWriteMinVersion) {
            BufferIo.writeString(buf, this.extra);
        }
    }

}
