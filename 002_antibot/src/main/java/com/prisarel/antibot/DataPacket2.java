/*
 * Carries a number, a connection state and a text as one packet. write encodes them as a varint
 * number, a single state byte, then a string, and read decodes them in that same order so the
 * fields line up; neither uses the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket2 implements Packet {

    private ConnectionState2 state;

    private int number;

    private String text;

    public DataPacket2() {
    }

    public DataPacket2(int n, ConnectionState2 s, String t) {
        this.number = n;
        this.state = s;
        this.text = t;
    }

    @Override
    public void write(ByteBuf output, int version) {
        VarIntStringCodec.writeVarInt(output,number);
        // The state travels as its enum ordinal in one byte, which read maps back through
        // fromOrdinal.
        output.writeByte(state.ordinal());
        VarIntStringCodec.writeString(output,text);
    }

    @Override
    public void read(ByteBuf input, int version) {
        this.number = VarIntStringCodec.readVarInt(input);
        this.state = ConnectionState2.fromOrdinal(input.readByte());
        this.text = VarIntStringCodec.readString(input);
    }

    public int getNumber() {
        return number;
    }

    public ConnectionState2 getState() {
        return state;
    }

    public String getText() {
        return text;
    }
}
