package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class LabelPacket implements Packet2 {

    private int count;

    private String label;

    @Nullable
    private String note;

    public LabelPacket() {}

    public LabelPacket(int count, String label, @Nullable String note) {
        this.count = count;
        this.label = label;
        this.note = note;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    @Nullable
    public String getNote() {
        return note;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        count = ByteBufCodec.readInt(buf);
        label = ByteBufCodec.readString(buf);
        note = ByteBufCodec.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteBufCodec.writeInt(buf, count);
        ByteBufCodec.writeString(buf, label);
        ByteBufCodec.writeString(buf, note);
    }
}
