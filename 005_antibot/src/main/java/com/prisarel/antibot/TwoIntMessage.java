/*
 * Two-varint packet whose first field is on the wire only for protocol versions below a threshold;
 * the second field is always present.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class TwoIntMessage implements PacketCodec2 {

    private int first;
    private int second;

    private static int writeFirstBelow = (0 >>> 170 | 0 << ~170 + 1) | Integer.reverse(-1610612736);
    private static int readFirstBelow = Integer.reverse(-1610612736);

    @Override
    public void read(ByteBuf byteBuf, final int version) {
        // For versions at or above the threshold first is not read, so it keeps its prior value,
        // which is zero on an instance made with the no-argument constructor.
        if (version < readFirstBelow)
            this.first = BufferCodec.readVarInt(byteBuf);
        this.second = BufferCodec.readVarInt(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, final int version) {
        // Writing uses its own threshold field; it must match the peer's read threshold for the
        // varints to line up.
        if (version < writeFirstBelow)
            BufferCodec.writeVarInt(byteBuf, this.first);
        BufferCodec.writeVarInt(byteBuf, this.second);
    }
}
