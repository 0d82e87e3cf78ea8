/*
 * Carries a Challenge as two strings on the wire, written first then second and read back in that
 * order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PayloadPacket implements BotEvent {

    private Challenge payload;

    public PayloadPacket(Challenge payload) {
        this.payload = payload;
    }

    @Override
    public void write(ByteBuf buf, int varint) {
        PacketCodec.writeString(buf, payload.getFirst());
        PacketCodec.writeString(buf, payload.getSecond());
    }

    public PayloadPacket() {
    }

    @Override
    public void read(ByteBuf byteIn, int varint) {
        // Both reads accept null strings. An instance from the no-arg constructor needs read
        // before write.
        payload = new Challenge(PacketCodec.readNullableString(byteIn),
                PacketCodec.readNullableString(byteIn));
    }

    public Challenge getPayload() {
        return payload;
    }
}
