/*
 * Packet carrying a VarInt code and two strings. Read and write use the same field order: code,
 * text, then detail. The protocol version is ignored in both directions.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class DataPacket3 implements Packet {
    private int code;
    private String text;
    @Nullable
    private String detail;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.code = VarIntStringCodec.readVarInt(buf);
        this.text = VarIntStringCodec.readString(buf);
        this.detail = VarIntStringCodec.readString(buf);
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    @Nullable
    public String getDetail() {
        return detail;
    }

    public DataPacket3(int code, String text, @Nullable String detail) {
        this.code = code;
        this.text = text;
        this.detail = detail;
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        VarIntStringCodec.writeVarInt(buf, code);
        VarIntStringCodec.writeString(buf, text);
        VarIntStringCodec.writeString(buf, detail);
    }

    /**
     * Used before read fills the fields. Until then getCode returns 0 and the string getters
     * return null.
     */
    public DataPacket3() {
    }
}
