/*
 * Carries a VarInt count followed by two strings, label and extra, written and read in that order.
 * The protocol number argument is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class IdTextPacket implements Packet3 {

    private int count;
    private String label;
    @Nullable
    private String extra;

    @Override
    public void write(ByteBuf buf, int i) {
        PacketCodec.writeVarInt(buf, count);
        PacketCodec.writeString(buf, label);
        PacketCodec.writeString(buf, extra);
    }

    @Override
    public void read(ByteBuf buf, int i) {
        count = PacketCodec.readVarInt(buf);
        // Both strings are read as nullable, in line with extra being marked @Nullable.
        label = PacketCodec.readNullableString(buf);
        extra = PacketCodec.readNullableString(buf);
    }

    public IdTextPacket(int count, String label, @Nullable String extra) {
        this.count = count;
        this.label = label;
        this.extra = extra;
    }
}
