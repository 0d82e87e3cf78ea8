/*
 * Carries a LoginStage plus a string array. write sends the stage ordinal as one byte and appends
 * the array only when the stage is not NONE, and read follows the same order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket2 implements Packet2 {
    private LoginStage mode;
    private String[] values;

    public StringArrayPacket2() {
    }

    public String[] getValues() {
        return values;
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        buf.writeByte(mode.ordinal());
        if (mode != LoginStage.NONE) {
            PacketCodec.writeStringArray(buf, values);
        }
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        // When the stage read is NONE, values is not read and keeps its earlier contents, which is
        // null on a fresh instance.
        mode = LoginStage.valueOf(buf.readByte());
        if (mode != LoginStage.NONE) {
            values = PacketCodec.readStringArray(buf);
        }
    }

    public StringArrayPacket2(LoginStage mode, String[] values) {
        this.mode = mode;
        this.values = values;
    }

    public LoginStage getMode() {
        return mode;
    }
}
