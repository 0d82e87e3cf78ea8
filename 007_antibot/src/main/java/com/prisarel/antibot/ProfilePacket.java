/*
 * Reads and writes a profile field in a fixed order: a string name, a long timestamp and a VarInt
 * attempt count, followed by an extra string only for versions 3 and up.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class ProfilePacket implements PacketField {

    private String name;
    private long timestamp;
    private int attemptCount;

    /**
     * Stays null after reading any version below 3.
     */
    private String extra;
    private static int readFlag = 3;
    private static int writeFlag = 3;

    @Override
    public void readExtraFrom(ByteBuf byteBuf, int i) {
        name = ByteBufStrings.readString(byteBuf);
        timestamp = byteBuf.readLong();
        attemptCount = ByteBufStrings.readVarInt(byteBuf);

        // The extra string only exists from this version on.
        if (i < readFlag) {
            return;
        }
        extra = ByteBufStrings.readString(byteBuf);
    }

    @Override
    public void writeExtraFrom(ByteBuf byteBuf, int i) {
        ByteBufStrings.writeString(byteBuf, name);
        byteBuf.writeLong(timestamp);
        ByteBufStrings.writeVarInt(byteBuf, attemptCount);

        // Mirrors the read threshold, so a packet written for a version reads back with the same
        // layout for that version.
        if (i < writeFlag) {
            return;
        }
        ByteBufStrings.writeString(byteBuf, extra);
    }
}
