/*
 * Reads and writes one boolean as a Toggle, ignoring the protocol version; write dereferences
 * state, so it must first be set by read or the one-argument constructor.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanStateCodec implements PacketPart {

    private Toggle state;

    public BooleanStateCodec() {
    }

    public BooleanStateCodec(Toggle state) {
        this.state = state;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        boolean enabled = buf.readBoolean();
        this.state = new Toggle(enabled);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeBoolean(this.state.enabled);
    }

    public Toggle getState() {
        return this.state;
    }
}
