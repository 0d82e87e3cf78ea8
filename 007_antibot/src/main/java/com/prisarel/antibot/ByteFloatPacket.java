/*
 * Carries a byte id and two floats and writes them into a Netty buffer in field order; snapshot
 * always reports BYTE_FLOAT.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class ByteFloatPacket implements TrafficTracker {

    byte id;
    float x;
    float y;

    @Override
    public PacketType snapshot() {
        return PacketType.BYTE_FLOAT;
    }

    @Override
    public void process(ByteBuf buf, CaptchaPart part) {
        // Writes nine bytes in all, one for id and four for each float, in ByteBuf's default
        // big-endian order.
        buf.writeByte(id);
        buf.writeFloat(x);
        buf.writeFloat(y);
    }
}
