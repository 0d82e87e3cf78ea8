/*
 * Packet carrying a sequence number, a name and an optional extra string. write encodes them in
 * that order as a VarInt and two strings through PacketCodec, and read decodes the same order
 * back, ignoring the version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class ProtocolMessage implements Packet2 {

    private int sequence;
    private String name;

    @Nullable
    private String extra;

    /**
     * Leaves fields unset until read fills them, for decoding incoming messages.
     */
    public ProtocolMessage() {
    }

    public ProtocolMessage(int sequence, String name, @Nullable String extra) {
        this.sequence = sequence;
        this.name = name;
        this.extra = extra;
    }

    @Override
    public void write(ByteBuf msg, int version) {
        // The order must mirror read, since the stream carries no field markers.
        PacketCodec.writeVarInt(msg, sequence);
        PacketCodec.writeDefaultString(msg, name);
        PacketCodec.writeDefaultString(msg, extra);
    }

    @Override
    public void read(ByteBuf msg, int version) {
        sequence = PacketCodec.readVarInt(msg);
        name = PacketCodec.readDefaultString(msg);
        extra = PacketCodec.readDefaultString(msg);
    }

    public int getSequence() {
        return sequence;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getExtra() {
        return extra;
    }
}
