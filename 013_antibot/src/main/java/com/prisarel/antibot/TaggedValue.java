/*
 * A packet holding an int value, a name and an optional extra string, written as a varint and then
 * two strings. read takes them back in the same order, and the int argument is unused in both
 * directions.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class TaggedValue implements Packet3 {

    @Nullable private String extra;
    private String name;
    private int value;

    @Override
	public void read(ByteBuf buf, int i) {
        this.value = ByteBufCodec.readVarInt(buf);
        this.name = ByteBufCodec.readStringValue(buf);
        this.extra = ByteBufCodec.readStringValue(buf);
    }

    public TaggedValue() {
    }

    public TaggedValue(int value, String name, @Nullable String extra) {
        this.value = value;
        this.name = name;
        this.extra = extra;
    }

    @Override
	public void write(ByteBuf buf, int i) {
        ByteBufCodec.writeVarInt(buf, this.value);
        ByteBufCodec.writeString(buf, this.name);
        // The order must match read: value, name, extra. Both strings are encoded alike, so
        // swapping them would silently exchange name and extra on the receiving side.
        ByteBufCodec.writeString(buf, this.extra);
    }

    public int getValue() {
        return value;
    }

    @Nullable
    public String getExtra() {
        return extra;
    }

    public String getName() {
        return name;
    }
}
