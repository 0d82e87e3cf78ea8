package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ModePacket implements Packet2 {

    private CipherMode mode;
    private String[] values;

    @Override
    public void write(ByteBuf buffer, int version) {
        // The mode travels as one ordinal byte, so the order of the CipherMode constants is part
        // of the wire format.
        buffer.writeByte(mode.ordinal());
        // Values are only on the wire when the mode is not NONE. Read leaves values untouched in
        // that case, so it stays null on a fresh packet.
        if (mode != CipherMode.NONE) {
            PacketIO.writeStringArray(buffer, values);
        }
    }

    @Override
    public void read(ByteBuf buffer, int version) {
        mode = CipherMode.fromOrdinal(buffer.readByte());
        if (mode != CipherMode.NONE) {
            values = PacketIO.readStringArray(buffer);
        }
    }
}
