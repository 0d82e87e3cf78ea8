package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TypedStringValues implements Packet3 {

    private ActionType2 type;
    private String[] values;

    @Override
    public void read(ByteBuf b, int r) {
        // Values are present only when the type is not NONE. For NONE, values stays null after
        // read.
        this.type = ActionType2.fromOrdinal(b.readByte());
        if (this.type != ActionType2.NONE) {
            this.values = BufferUtils.readStringArray(b);
        }
    }

    @Override
    public void write(ByteBuf b, int r) {
        // The ordinal must fit in a byte. readByte is signed, so only ordinals 0..127 round-trip.
        b.writeByte(this.type.ordinal());
        if (this.type != ActionType2.NONE) {
            BufferUtils.writeStringArray(b, this.values);
        }
    }

    public String[] getValues() {
        return values;
    }

    public TypedStringValues() {
    }

    public ActionType2 getType() {
        return type;
    }

    public TypedStringValues(ActionType2 type, String[] values) {
        this.type = type;
        this.values = values;
    }
}
