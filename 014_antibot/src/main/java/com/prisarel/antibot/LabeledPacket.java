package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class LabeledPacket implements PacketCodec {
    private int count;
    private String label;
    @Nullable
    private String extra;

    public LabeledPacket() {
    }

    public LabeledPacket(int count, String label, @Nullable String extra) {
        this.count = count;
        this.label = label;
        this.extra = extra;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    @Nullable
    public String getExtra() {
        return extra;
    }

    @Override
    public void read(ByteBuf byteBuf, int version) {

        count = ByteBufCodec2.readVarInt(byteBuf);

        label = ByteBufCodec2.readString(byteBuf);

         extra = ByteBufCodec2.readString(byteBuf);

    }

    @Override
    public void write(ByteBuf byteBuf, int version) {

        ByteBufCodec2.writeVarInt(byteBuf, count);

        ByteBufCodec2.writeString(byteBuf, label);

        ByteBufCodec2.writeString(byteBuf, extra);


    }
}
