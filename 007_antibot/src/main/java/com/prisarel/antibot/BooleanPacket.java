/*
 * Holds one boolean field of a packet: reading takes a single boolean from the buffer into a new
 * BooleanValue, writing puts it back, and the version is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class BooleanPacket implements PacketField {

    private BooleanValue value;

    @Override
    public void readExtraFrom(ByteBuf byteBuf, int i) {
        boolean isTrue = byteBuf.readBoolean();
        value = new BooleanValue(isTrue);
    }

    @Override
    public void writeExtraFrom(ByteBuf to, int i) {
        to.writeBoolean(value.value);
    }
}
