/*
 * Holds a version number, a password and an optional token, and moves them to and from a Netty
 * ByteBuf as one VarInt followed by two strings.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class AuthPacket2 implements PacketCodec2 {

    @Getter
    private int version;
    @Getter
    private String password;
    @Nullable @Getter
    private String token;

    @Override
    public void read(ByteBuf buf, int direction) {
        // Fields are read in the same order that write emits them, so changing either method's
        // order breaks the other.
        version = BufferCodec.readVarInt(buf);
        password = BufferCodec.readString(buf);
        token = BufferCodec.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int direction) {
        BufferCodec.writeVarInt(buf, version);
        BufferCodec.writeString(buf, password);
        BufferCodec.writeString(buf, token);
    }

}
