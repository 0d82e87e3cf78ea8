package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanStateCodec implements SerializablePacket {

    public BooleanState getState() {
        return this.state;
    }

    private BooleanState state;

    public BooleanStateCodec(BooleanState state) {
        this.state = state;
    }

    @Override
    public void writeTo(ByteBuf buf, int out) {
        buf.writeBoolean(state.value);
    }

    @Override
    public void readFrom(ByteBuf buf, int out) {
        final boolean readBoolean = buf.readBoolean();
        this.state = new BooleanState(readBoolean);
    }

    public BooleanStateCodec() {
    }
}
