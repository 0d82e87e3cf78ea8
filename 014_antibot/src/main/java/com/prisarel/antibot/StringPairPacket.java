/*
 * Carries one 24-bit number and two strings, written and read in the same order through
 * ByteBufCodec2; neither method uses the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class StringPairPacket implements PacketCodec {

    private int mediumValue;
    private String first;
    private String second;

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeMedium(mediumValue);
        ByteBufCodec2.writeString(buf, first);
        ByteBufCodec2.writeString(buf, second);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        // Read back unsigned, so any written value comes back in 0 to 16777215.
        mediumValue = buf.readUnsignedMedium();
        first = ByteBufCodec2.readString(buf);
        second = ByteBufCodec2.readString(buf);
    }
}
