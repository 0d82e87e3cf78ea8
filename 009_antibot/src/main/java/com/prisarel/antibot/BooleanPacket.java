/*
 * Packet body of one boolean byte kept in a Packet holder. readFrom replaces the holder and
 * writeTo needs one set, so a no-argument instance must be read before it is written; the protocol
 * version is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanPacket implements BotEvent {

    private Packet holder;

    public BooleanPacket(Packet holder) {
        this.holder = holder;
    }

    public BooleanPacket() {}

    public Packet getHolder() {
        return this.holder;
    }

    @Override
    public void readFrom(ByteBuf in, int protocolVersion) {
        boolean z = in.readBoolean();
        this.holder = new Packet(z);
    }

    @Override
    public void writeTo(ByteBuf out, int protocolVersion) {
        out.writeBoolean(this.holder.value);
    }
}
