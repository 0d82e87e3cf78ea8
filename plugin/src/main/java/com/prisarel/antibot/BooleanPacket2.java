/*
 * Holds one Toggle flag and moves it through a Netty buffer as a single boolean.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanPacket2 implements ByteWriter {
    Toggle data;

    @Override
    public void writeFirst(ByteBuf buf, int step) {
        boolean enabled = buf.readBoolean();
        data = new Toggle(enabled);
    }

    @Override
    public void writeSecond(ByteBuf buf, int step) {
        // data must be set first, by the constructor or by writeFirst.
        buf.writeBoolean(data.enabled);
    }

    public BooleanPacket2() {
    }

    public Toggle getData() {
        return data;
    }

    public BooleanPacket2(Toggle data) {
        this.data = data;
    }
}
