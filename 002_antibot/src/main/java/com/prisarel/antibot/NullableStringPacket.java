/*
 * Serializes a VarInt id followed by a required string and then an optional string, all through
 * StringCodec2, with read and write using the same field order and ignoring the protocol version.
 * The no-argument constructor leaves the fields unset until read fills them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class NullableStringPacket implements Packet {

    @Nullable
    private String optionalText;

    private String requiredText;

    private int numericId;

    public NullableStringPacket(int numericId, String requiredText, @Nullable String optionalText) {
        this.numericId = numericId;
        this.requiredText = requiredText;
        this.optionalText = optionalText;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.numericId = StringCodec2.readVarInt(buf);
        this.requiredText = StringCodec2.readString(buf);
        // The optional string is decoded with the same readString call as the required one,
        // directly after it, so both sit at fixed positions in the stream.
        this.optionalText = StringCodec2.readString(buf);
    }

    @Nullable
    public String getOptionalText() {
        return this.optionalText;
    }

    public String getRequiredText() {
        return this.requiredText;
    }

    public NullableStringPacket() {
    }

    public int getNumericId() {
        return this.numericId;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        StringCodec2.writeVarInt(buf, numericId);
        StringCodec2.writeString(buf, requiredText);
        StringCodec2.writeString(buf, optionalText);
    }
}
