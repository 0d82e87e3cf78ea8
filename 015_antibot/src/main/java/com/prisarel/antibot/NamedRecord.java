package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class NamedRecord implements PacketCodec3 {
    private int code;
    private String name;
    @Nullable
    private String extra;

    @Override
    public void write(ByteBuf output, int version) {
        PacketIO.writeInt(output, this.code);
        PacketIO.writeString(output, this.name);
        PacketIO.writeString(output, this.extra);
    }

    @Override
    public void read(ByteBuf input, int version) {
        this.code = PacketIO.readInt(input);
        this.name = PacketIO.readString(input);
        this.extra = PacketIO.readString(input);
    }

    @Generated
    public int getCode() {
        return this.code;
    }

    @Generated
    public String getName() {
        return this.name;
    }

    @Nullable
    @Generated
    public String getExtra() {
        return this.extra;
    }
}
