/*
 * Holds a Phase and a string array, serialised as one byte holding the phase ordinal and then the
 * array. The array is left out when the phase is EMPTY, so read and write must apply the same
 * rule. Lombok generates the getters.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Getter;

@Getter
public class ProtocolContext implements Packet2 {

    private Phase phase;
    private String[] strings;

    @Override
    public void read(ByteBuf buf, int version) {
        this.phase = Phase.fromOrdinal(buf.readByte());
        if (this.phase != Phase.EMPTY) {
            this.strings = BufferCodec2.readStringArray(buf);
        }

    }

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeByte(this.phase.ordinal());
        if (this.phase != Phase.EMPTY) {
            BufferCodec2.writeStringArray(buf, this.strings);
        }

    }

    public ProtocolContext() {
    }

    public ProtocolContext(Phase phase, String[] strings) {
        this.phase = phase;
        this.strings = strings;
    }
}
