/*
 * A packet holding a session id, a DisconnectReason and a token string; write and read use the
 * same field order: a VarInt id, one byte for the reason, then the string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class VerificationPacket2 implements Packet {

    private String token;
    private DisconnectReason mode;
    private int sessionId;

    public DisconnectReason getMode() {
        return this.mode;
    }

    @Override
    public void write(ByteBuf byteBuf, int version) {
        PacketIO.writeVarInt(byteBuf, this.sessionId);
        // The reason goes out as its ordinal in a single byte, so reordering the DisconnectReason
        // constants changes the encoding.
        byteBuf.writeByte(this.mode.ordinal());
        PacketIO.writeString(byteBuf, this.token);
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public VerificationPacket2(int sessionId, DisconnectReason mode, String token) {
        this.sessionId = sessionId;
        this.mode = mode;
        this.token = token;
    }

    @Override
    public void read(ByteBuf byteBuf, int version) {
        this.sessionId = PacketIO.readVarInt(byteBuf);
        this.mode = DisconnectReason.fromId(byteBuf.readByte());
        this.token = PacketIO.readString(byteBuf);
    }

    /**
     * This leaves every field unset until read fills them, and calling write before that fails on
     * the null mode.
     */
    public VerificationPacket2() {}

    public String getToken() {
        return this.token;
    }
}
