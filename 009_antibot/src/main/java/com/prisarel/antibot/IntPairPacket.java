/*
 * Holds two VarInt values, where left is on the wire only for protocol numbers below 5. For
 * example, i = 4 writes left then right, while i = 5 writes only right.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class IntPairPacket implements Packet3 {

    private int left;
    private int right;

    @Override
    public void read(ByteBuf buf, int i) {
        // When left is skipped it keeps its prior value, which is 0 after the no-arg constructor.
        if (i < readThreshold) {
            left = PacketCodec.readVarInt(buf);
        }

        right = PacketCodec.readVarInt(buf);
    }

    // the left value is only sent below this protocol number
    private static int writeThreshold = 5;
    /**
     * Must equal writeThreshold so that a packet is read back with the same fields it was written
     * with.
     */
    private static int readThreshold = 5;

    @Override
    public void write(ByteBuf buf, int i) {
        if (i < writeThreshold) {
            PacketCodec.writeVarInt(buf, left);
        }

        PacketCodec.writeVarInt(buf, right);
    }
}
