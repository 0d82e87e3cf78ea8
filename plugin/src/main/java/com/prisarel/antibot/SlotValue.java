/*
 * Encodes a tagged value into a Netty buffer. It writes a VarInt tag taken from the Mode2 ordinal,
 * then a payload chosen by the kind: a label string, three ints, or nothing. The tag can be
 * lowered by one for contexts before ORDINAL_SHIFT.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SlotValue implements PacketEncoder {

    static int defaultKind = (0 >>> 19) ^ (0 << 13);
    /**
     * 0 ^ -1 is -1, and adding 1 gives 0, so every default, including the Integer.reverse values
     * below, works out to 0.
     */
    static int defaultSlot = (0 >>> 16) + ((0 << 16) ^ -1) + 1;

    final Mode2 kind;
    final String label;
    final int valueA, valueB, valueC;
    static int defaultA = Integer.reverse(defaultKind);
    static int defaultB = Integer.reverse(defaultSlot);
    static int defaultC = Integer.reverse(defaultSlot);
    static int defaultD = (0 >>> 11) ^ (0 << 21);

    public SlotValue(Mode2 kind) {
        // Here and in the coordinate constructor the label is null, and only this constructor and
        // the label constructor use the zero defaults.
        this(kind, (String) null, defaultKind, defaultSlot, defaultD);
    }

    public SlotValue(Mode2 kind, String label) {
        this(kind, label, defaultA, defaultB, defaultC);
    }

    public SlotValue(Mode2 kind, int x, int y, int z) {
        this(kind, (String) null, x, y, z);
    }

    SlotValue(Mode2 kind, String label, int x, int y, int z) {
        this.kind = kind;
        this.label = label;
        this.valueA = x;
        this.valueB = y;
        this.valueC = z;
    }

    // Ordinals from this value upwards are shifted down by one for matching contexts
    static int ordinalThreshold = 2;

    @Override
    public void write(ByteBuf into, PacketContext context) {
        int varint = kind.ordinal();
        // Worked example: in an earlier context, ordinal 3 is written as 2, while ordinals 0 and 1
        // are written unchanged.
        if (context.isBefore(PacketContext.ORDINAL_SHIFT) && varint >= ordinalThreshold) {
            varint--;
        }
        ByteBufCodec.writeVarInt(into, varint);
        switch (kind) {
            case A:
            case B:
            case C:
                ByteBufCodec.writeString(into, label);
                break;
            case D:
                // Kind D writes three big-endian ints, which is twelve bytes after the tag.
                into.writeInt(valueA);
                into.writeInt(valueB);
                into.writeInt(valueC);
                break;
            default:
                break;
        }
    }
}
