/*
 * Packet that carries a protocol version and two strings, written and read in the same order:
 * VarInt version, then token, then reason.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SessionDataPacket implements PacketCodec2 {

    private int protocolVersion;
    private String token;

    @Getter
    @Nullable
    private String reason;

    /**
     * The version argument is ignored, and the field order here must stay the same as in write.
     */
    @Override
    public void read(ByteBuf buf, int version) {
        this.protocolVersion = BufferCodec.readVarInt(buf);
        this.token = BufferCodec.readString(buf);
        this.reason = BufferCodec.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        BufferCodec.writeVarInt(buf, protocolVersion);
        BufferCodec.writeString(buf, token);
        BufferCodec.writeString(buf, reason);
    }
}
