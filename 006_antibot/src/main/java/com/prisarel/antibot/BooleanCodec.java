/*
 * Carries one Flag as a single boolean on a Netty buffer: read replaces the held Flag with one
 * built from the next boolean, and write emits the held Flag's value.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanCodec implements Packet2 {

    private Flag state;

    public BooleanCodec(Flag state) {
        this.state = state;
    }

    @Override
    public void read(ByteBuf buf, int i) {
        boolean readBoolean = buf.readBoolean();
        this.state = new Flag(readBoolean);
    }

    /**
     * Leaves state null, so read must run before write or getState is used.
     */
    public BooleanCodec() {
    }

    @Override
    public void write(ByteBuf buf, int i) {
        buf.writeBoolean(this.state.value);
    }

    public Flag getState() {
        return state;
    }
}
