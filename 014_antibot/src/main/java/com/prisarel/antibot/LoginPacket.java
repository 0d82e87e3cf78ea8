/*
 * Holds a login message made of a protocol id, a payload string and an optional extra string, and
 * moves them to and from a Netty ByteBuf.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class LoginPacket implements PacketCodec {

    private int protocolId;
    private @Nullable String extra;
    private String payload;

    public LoginPacket() {
    }

    public int getProtocolId() {
        return protocolId;
    }

    public String getPayload() {
        return payload;
    }

    public LoginPacket(int protocolId, String payload, @Nullable String extra) {
        this.protocolId = protocolId;
        this.payload = payload;
        this.extra = extra;
    }

    @Nullable
    public String getExtra() {
        return extra;
    }

    @Override
    public void readFields(ByteBuf buf, int i) {
        protocolId = ByteBufCodec2.readVarInt(buf);
        payload = ByteBufCodec2.readString(buf);
        extra = ByteBufCodec2.readString(buf);
    }

    @Override
    public void writeFields(ByteBuf buf, int i) {
        ByteBufCodec2.writeVarInt(buf, protocolId);
        ByteBufCodec2.writeString(buf, payload);
        ByteBufCodec2.writeString(buf, extra);
    }
}
