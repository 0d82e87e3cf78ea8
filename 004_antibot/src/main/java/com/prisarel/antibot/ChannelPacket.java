/*
 * Carries a channel name and a numeric code as a packet body. read fills both fields from a
 * ByteBuf and write emits them in the same order: a nullable string, then a two-byte code.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ChannelPacket implements Packet3 {

    private String channel;
    private int code;

    public ChannelPacket(String channel, int code) {
        this.channel = channel;
        this.code = code;
    }

    public ChannelPacket() {}

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        channel = ByteBufCodec.readNullableString(buf);
        // The code is read back as unsigned, so it lands in 0 to 65535. writeShort keeps only the
        // low 16 bits, so a code of -1 written here reads back as 65535.
        code = buf.readUnsignedShort();
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteBufCodec.writeNullableString(buf, channel);
        buf.writeShort(code);
    }

    public String getChannel() {
        return channel;
    }

    public int getCode() {
        return code;
    }
}
