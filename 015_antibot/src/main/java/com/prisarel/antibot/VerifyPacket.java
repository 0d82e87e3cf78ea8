/*
 * Message carrying a name, timestamp, session id and, from protocol version 3, a token. write and
 * read use the same field order and version check, so both sides must agree on the version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class VerifyPacket implements SerializableMessage {

    // Protocol version from which the token is part of the packet
    private static final int TOKEN_MIN_VERSION = 3;

    private String name;
    private long timestamp;
    private int sessionId;
    private String token;

    public VerifyPacket() {}

    @Override
    public void write(ByteBuf out, int version) {
        PacketIO.writeString(out, name);
        out.writeLong(timestamp);
        PacketIO.writeInt(out, sessionId);

        if (version >= TOKEN_MIN_VERSION) {
            PacketIO.writeString(out, token);
        }
    }

    @Override
    public void read(ByteBuf in, int version) {
        name = PacketIO.readString(in);
        timestamp = in.readLong();
        sessionId = PacketIO.readInt(in);

        // Below version 3 the token is not read and keeps its earlier value, which is null on an
        // instance made with the no-argument constructor.
        if (version >= TOKEN_MIN_VERSION) {
            token = PacketIO.readString(in);
        }
    }
}
