package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Wire layout is a 3-byte sequence, then name, then value. read and write must keep this same
 * order. The r argument is not used.
 */
public class NamedSequenceEntry implements Packet3 {

    private int sequence;
    private String value;
    private String name;

    public String getName() {
        return name;
    }

    public int getSequence() {
        return sequence;
    }

    public NamedSequenceEntry(int sequence, String name, String value) {
        this.sequence = sequence;
        this.name = name;
        this.value = value;
    }

    public NamedSequenceEntry() {
    }

    @Override
    public void read(ByteBuf b, int r) {
        // Read unsigned, so any value from 0 to 16777215 round-trips. writeMedium keeps only the
        // low 24 bits of larger or negative values.
        this.sequence = b.readUnsignedMedium();
        this.name = BufferUtils.readStringValue(b);
        this.value = BufferUtils.readStringValue(b);
    }

    @Override
    public void write(ByteBuf b, int r) {
        b.writeMedium(this.sequence);
        BufferUtils.writeString(b, this.name);
        BufferUtils.writeString(b, this.value);
    }

    public String getValue() {
        return value;
    }
}
