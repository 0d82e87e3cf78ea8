/*
 * A three-int network field for the PLAY state; write emits first, second and third as 4-byte
 * big-endian ints in that order, and ignores bufferType.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntTriplePacket implements NetworkField {
    private final int secondValue;
    private final int thirdValue;

    private final int firstValue;

    @Override
    public void write(ByteBuf buf, PacketBufferType bufferType) {
        // The write order follows the constructor arguments, not the order in which the fields are
        // declared, so readers must decode in first, second, third order.
        buf.writeInt(this.firstValue);
        buf.writeInt(this.secondValue);
        buf.writeInt(this.thirdValue);
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.PLAY;
    }

    public IntTriplePacket(int first, int second, int third) {
        this.firstValue = first;
        this.secondValue = second;
        this.thirdValue = third;
    }
}
