package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class AuthPacket implements Packet2 {

    private AuthType type;
    private String nickname;

    public AuthPacket() {
    }

    public AuthPacket(AuthType type, String nickname) {
        this.type = type;
        this.nickname = nickname;
    }

    @Override
    public void read(ByteBuf in, int protocolVersion) {
        this.type = AuthType.fromId(in.readByte());
        this.nickname = StringArrayCodec.readDefaultString(in);
    }

    @Override
    public void write(ByteBuf out, int protocolVersion) {
        out.writeByte(this.type.ordinal());
        StringArrayCodec.writeString(out, this.nickname);
    }

    public String getNickname() {
        return this.nickname;
    }

    public AuthType getType() {
        return this.type;
    }
}
