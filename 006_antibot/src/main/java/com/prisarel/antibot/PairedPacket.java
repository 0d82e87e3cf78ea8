/*
 * A packet whose payload is a pair of strings, read from and written to a Netty buffer through
 * PacketCodec's default string format.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class PairedPacket implements Packet2 {

    private StringPair payload;

    @Override
    public void readPayload(ByteBuf buf, int version) {
        // Reads first, then second; writePayload uses the same order, so the two must stay in
        // step.
        this.payload = new StringPair(PacketCodec.readDefaultString(buf), PacketCodec.readDefaultString(buf));
    }

    @Override
    public void writePayload(ByteBuf buf, int version) {
        // When the instance was built with the no-argument constructor and nothing has been read
        // yet, payload is null and writing throws NullPointerException.
        PacketCodec.writeDefaultString(buf, payload.getFirst());
        PacketCodec.writeDefaultString(buf, payload.getSecond());
    }

    public StringPair getPayload() {
        return payload;
    }
}
