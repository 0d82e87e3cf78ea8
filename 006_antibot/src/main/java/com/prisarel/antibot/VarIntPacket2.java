/*
 * Holds one int fixed at construction and writes it as a VarInt, ignoring the section argument,
 * and reports Section.SECOND as its section.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class VarIntPacket2 implements Handler2 {

    private final int value;

    @Override
    public void write(ByteBuf buf, ProtocolFeature section) {
      VarIntWriter.writeVarInt(buf, value);
    }

    @Override
    public Section getSection() {
      return Section.SECOND;
    }

    public VarIntPacket2(int value) {
        this.value = value;
    }
}
