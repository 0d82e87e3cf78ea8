/*
 * Holds a numeric code and a message, written as a VarInt followed by a PacketIO string and read
 * back in the same order. The integer argument to read and write is unused.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StatusPacket implements Packet {

    private int code;
    private String message;

    public StatusPacket() {
    }

    public StatusPacket(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public void read(ByteBuf byteBuf, int i) {
        this.code = PacketIO.readVarInt(byteBuf);
        this.message = PacketIO.readString(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, int i) {
        PacketIO.writeVarInt(byteBuf, this.code);
        PacketIO.writeString(byteBuf, this.message);
    }
}
