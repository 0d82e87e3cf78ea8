package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class AuthPacket implements Packet2 {
    private ConnectionState2 state;
    private int sessionId;
    private String token;

    public AuthPacket(int sessionId, ConnectionState2 state, String token) {
        this.sessionId = sessionId;
        this.state = state;
        this.token = token;
    }

    public AuthPacket() {
    }

    public ConnectionState2 getState() {
        return state;
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketCodec.writeVarInt(buf, sessionId);
        buf.writeByte(state.ordinal());
        PacketCodec.writeDefaultString(buf, token);
    }

    public int getSessionId() {
        return sessionId;
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        sessionId = PacketCodec.readVarInt(buf);
        state = ConnectionState2.fromOrdinal(buf.readByte());
        token = PacketCodec.readDefaultString(buf);
    }

    public String getToken() {
        return token;
    }
}
