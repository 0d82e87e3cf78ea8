/*
 * A TRIPLE_INT packet carrying three ints; write emits them as three consecutive 4-byte ints in
 * constructor order, whatever the protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TripleIntPacket implements PacketFlagsStub {

    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;

    @Override
    public PacketType getType() {
        return PacketType.TRIPLE_INT;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        buf.writeInt(firstValue);
        buf.writeInt(secondValue);
        buf.writeInt(thirdValue);
    }

    public TripleIntPacket(int firstValue, int secondValue, int thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

}
