package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class PacketWithStrings implements Packet {

    private int id;
    private String firstString;
    private String secondString;

    @Override
    public void write(ByteBuf out, int version) {
        // Written as three bytes and read back unsigned, so only ids 0 to 16777215 round-trip; -1
        // returns as 16777215.
        out.writeMedium(id);
        PacketIO.writeString(out, firstString);
        PacketIO.writeString(out, secondString);
    }

    @Override
    public void read(ByteBuf in, int version) {
        // Must read in write()'s order: id, then both strings.
        id = in.readUnsignedMedium();
        firstString = PacketIO.readString(in);
        secondString = PacketIO.readString(in);
    }
}
