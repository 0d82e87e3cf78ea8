package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPairPacket implements BotEvent {

    private int count;
    private String first, second;

    public StringPairPacket() {}

    public StringPairPacket(int count, String first, String second) {
        this.count = count;
        this.first = first;
        this.second = second;
    }

    @Override
    public void read(ByteBuf buf, int id) {
        this.count = buf.readUnsignedMedium();
        this.first = PacketCodec.readNullableString(buf);
        this.second = PacketCodec.readNullableString(buf);
    }

    @Override
    public void write(ByteBuf buf, int id) {
        buf.writeMedium(this.count);
        PacketCodec.writeString(buf, this.first);
        PacketCodec.writeString(buf, this.second);
    }

    public int getCount() {
        return this.count;
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }
}
