package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket2 implements PacketCodec {

    private String[] strings;
    private ActionType mode;

    public StringArrayPacket2() {
    }

    @Override
    public void read(ByteBuf buf, int protocolId) {
        mode = ActionType.fromId(buf.readByte());
        if (mode != ActionType.NONE)
            strings = ByteBufCodec2.readStringArray(buf);
    }

    public StringArrayPacket2(ActionType mode, String[] strings) {
        this.mode = mode;
        this.strings = strings;
    }

    @Override
    public void write(ByteBuf buf, int protocolId) {
        buf.writeByte(mode.ordinal());
        if (mode != ActionType.NONE)
            ByteBufCodec2.writeStringArray(buf, strings);
    }

    public ActionType getMode() {
        return mode;
    }

    public String[] getStrings() {
        return strings;
    }
}
