/*
 * Carries a session id, a name and an optional message as a packet: read decodes a varint id and
 * two nullable strings through PacketCodec, and write encodes the same fields in the same order,
 * so the two must change together.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class AuthPacket implements Packet3 {

    private int sessionId;
    private String name;

    @Nullable
    private String message;

    /**
     * Leaves fields unset for read to fill.
     */
    public AuthPacket() {
    }

    public AuthPacket(int sessionId, String name, @Nullable String message) {
        this.sessionId = sessionId;
        this.name = name;
        this.message = message;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Override
    public void read(ByteBuf in, int readerIndex) {
        sessionId = PacketCodec.readVarInt(in);
        name = PacketCodec.readNullableString(in);
        message = PacketCodec.readNullableString(in);
    }

    @Override
    public void write(ByteBuf out, int version) {
        PacketCodec.writeVarInt(out, sessionId);
        PacketCodec.writeString(out, name);
        PacketCodec.writeString(out, message);
    }
}
