/*
 * Holds two ints serialized through PacketIO, with the int argument used as a protocol version.
 * The second value is always read and written, while the first is included only when the version
 * is below a static threshold.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class IntPairData implements Packet2 {
    // the first value is only sent for protocol versions below this one
    private static int firstVersion = (40 >>> 35 | 40 << ~35 + 1) & ~0;
    private int first;

    private static int secondVersion = (40 >>> 227 | 40 << ~227 + 1) & ~0;
    private int second;

    @Override
    public void read(ByteBuf buf, int i) {
        if (i < firstVersion) {
            first = PacketIO.readInt(buf);
        }

        second = PacketIO.readInt(buf);
    }

    @Override
    public void write(ByteBuf buf, int i) {
        // Writing tests secondVersion, whereas read tests firstVersion, so first is emitted for
        // versions below secondVersion.
        if (i < secondVersion) {
            PacketIO.writeInt(buf, first);
        }

        PacketIO.writeInt(buf, second);
    }
}
