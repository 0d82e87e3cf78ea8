/*
 * Reads and writes a pair of ints through ByteBufCodec2.writeVarInt and readVarInt, and leaves the
 * first value off the wire for newer protocol versions. Both version limits evaluate to 5, so
 * write and read always agree on the layout.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntPairCodec implements PacketCodec {

    /**
     * The shift counts are taken mod 32, so this rotates 0x1400 right by 10, giving 5.
     */
    private static int LEGACY_VERSION_LIMIT = (0x1400 >>> 106 | 0x1400 << ~106 + 1);
    private static int FIRST_VERSION = Integer.reverse(-1610612736);

    private int firstValue;
    private int secondValue;

    @Override
    public void write(ByteBuf buf, int version) {
        // At version 4 both values are written, first then second; from version 5 on, only the
        // second is written.
        if (version < LEGACY_VERSION_LIMIT) {
            ByteBufCodec2.writeVarInt(buf, firstValue);
        }
        ByteBufCodec2.writeVarInt(buf, secondValue);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        // When the first value is not on the wire, it keeps its current value, which is 0 after
        // the no-argument constructor.
        if (version < FIRST_VERSION) {
            firstValue = ByteBufCodec2.readVarInt(buf);
        }
        secondValue = ByteBufCodec2.readVarInt(buf);
    }

    public IntPairCodec() {
    }

    public IntPairCodec(int firstValue, int secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public int getFirstValue() {
        return firstValue;
    }

    public int getSecondValue() {
        return secondValue;
    }
}
