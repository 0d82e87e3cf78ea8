/*
 * Carries a verification code and a token, encoded in that order as a VarInt then a string through
 * PacketCodec2, so read must consume fields in the same order write emits them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Getter
@NoArgsConstructor
public class VerificationPacket implements Packet {

    private int verificationCode;
    private String token;

    @Override
    public void write(ByteBuf out, int version) {
        PacketCodec2.writeVarInt(out, verificationCode);
        PacketCodec2.writeNullableString(out, token);
    }

    @Override
    public void read(ByteBuf in, int version) {
        verificationCode = PacketCodec2.readVarInt(in);
        token = PacketCodec2.readString(in);
    }

}
