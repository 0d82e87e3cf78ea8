package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OptionsPacket implements BotEvent {

    private OptionMode mode;
    private String[] options;

    public OptionsPacket() {
    }

    @Override
    public void read(ByteBuf buf, int id) {
        this.mode = OptionMode.fromOrdinal(buf.readByte());
        if (this.mode != OptionMode.NONE) {
            this.options = PacketCodec.readStringArray(buf);
        }
    }

    @Override
    public void write(ByteBuf buf, int id) {
        buf.writeByte(this.mode.ordinal());
        if (this.mode != OptionMode.NONE) {
            PacketCodec.writeStringArray(buf, this.options);
        }
    }

    public OptionMode getMode() {
        return this.mode;
    }

    public String[] getOptions() {
        return this.options;
    }
}
