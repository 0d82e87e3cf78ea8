/*
 * Encodes and decodes a packet holding a channel name and a count: write emits the name through
 * ByteBufCodec and then a two-byte count, and read consumes them in the same order, never
 * consulting the version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ChannelMessagePacket implements Packet2 {

    private String channel;
    private int count;

    public String getChannel() {
        return this.channel;
    }

    public ChannelMessagePacket(final String channel, final int count) {
        super();
        this.channel = channel;
        this.count = count;
    }

    @Override
    public void write(final ByteBuf buf, final int version) {
        ByteBufCodec.writeString(buf, this.channel);
        // writeShort keeps only the low 16 bits and read uses readUnsignedShort, so only counts in
        // 0..65535 survive a round trip; 70000 reads back as 4464.
        buf.writeShort(this.count);
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Builds an empty instance for read to fill.
     */
    public ChannelMessagePacket() {
        super();
    }

    @Override
    public void read(final ByteBuf buf, final int version) {
        this.channel = ByteBufCodec.readDefaultString(buf);
        this.count = buf.readUnsignedShort();
    }
}
