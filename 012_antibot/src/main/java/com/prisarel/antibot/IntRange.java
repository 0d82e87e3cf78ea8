/*
 * Reads and writes a pair of ints on a Netty buffer, with the start value present on the wire only
 * for older protocols.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class IntRange implements BufferCodec {

    // protocol versions below this one also carry the start value
    private static final int maxVersionWrite = 5;
    private static final int maxVersionRead = 5;

    private int start;
    private int end;

    @Override
    public void decode(ByteBuf buf, int protocol) {
        // At protocol 4 this reads start and then end; at protocol 5 it reads only end, and start
        // keeps its earlier value (0 after the no-argument constructor).
        if (protocol < maxVersionWrite) {
            this.start = PacketIO.readInt(buf);
        }
        this.end = PacketIO.readInt(buf);
    }

    @Override
    public void encode(ByteBuf buf, int protocol) {
        // The condition must match the one in decode, or the other side reads the ints out of
        // step.
        if (protocol < maxVersionRead) {
            PacketIO.writeInt(buf, this.start);
        }
        PacketIO.writeInt(buf, this.end);
    }

}
