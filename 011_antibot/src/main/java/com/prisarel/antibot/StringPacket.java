/*
 * Packet carrying a single string: read replaces it with a string decoded from the buffer, and
 * write encodes the stored one, both through PacketIO, whatever the protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPacket implements Packet {
    private String allowedFlags;

    public StringPacket(String allowedFlags) {
        this.allowedFlags = allowedFlags;
    }

    @Override
    public void read(ByteBuf byteBuf, int protocol) {
        allowedFlags = PacketIO.readString(byteBuf);
    }

    /**
     * The no-argument form leaves the payload null until read fills it.
     */
    public StringPacket() {

    }

    public String getPayload() {
        return allowedFlags;
    }

    @Override
    public void write(ByteBuf byteBuf, int protocol) {
        PacketIO.writeString(byteBuf, allowedFlags);
    }
}
