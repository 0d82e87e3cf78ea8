/*
 * Carries an int, a label and an optional tag, written and read in the same fixed order; the
 * version argument is ignored, so every protocol version uses one layout.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class VerificationMessage implements Packet2 {
    private int number;
    private String label;
    @Nullable private String tag;

    @Override
    public void write(ByteBuf buf, int i) {
        PacketIO.writeInt(buf, number);
        PacketIO.writeString(buf, label);
        // tag may be null here; how that is encoded is left to PacketIO.writeString.
        PacketIO.writeString(buf, tag);
    }

    @Override
    public void read(ByteBuf buf, int i) {
        number = PacketIO.readInt(buf);
        label = PacketIO.readString(buf);
        tag = PacketIO.readString(buf);
    }
}
