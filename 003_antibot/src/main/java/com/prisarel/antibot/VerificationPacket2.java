/*
 * Packet carrying a session id, a PacketType status and a token. read and write use the same field
 * order: a VarInt id, one byte holding the status ordinal, then the token string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class VerificationPacket2 implements Packet {

    private int sessionId;
    private PacketType status;
    private String token;

    public VerificationPacket2(int sessionId, PacketType status, String token) {
        this.sessionId = sessionId;
        this.status = status;
        this.token = token;
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        sessionId = PacketCodec2.readVarInt(buf);
        status = PacketType.fromOrdinal(buf.readByte());
        token = PacketCodec2.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketCodec2.writeVarInt(buf, sessionId);
        // status must be non-null because its ordinal is written; token may be null, since it goes
        // through writeNullableString.
        buf.writeByte(status.ordinal());
        PacketCodec2.writeNullableString(buf, token);
    }

}
