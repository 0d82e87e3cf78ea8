/*
 * Serializes a variant-tagged packet as a VarInt variant index, lowered by one in older codec
 * contexts, followed by a body chosen by the variant's ordinal. The constructors set either a
 * payload writer or three integers, and the fields they leave unset take static defaults.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The all-fields constructor is private, so callers must use one of the three public constructors
 * below.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class VariantPacket implements Packet {

    private static int defaultValueTwo = Integer.reverse(0);
    private static int defaultValueThree = 0 >>> 75 | 0 << ~75 + 1;
    private static int defaultValueTwo2 = Integer.reverse(0);
    private static int ordinalThreshold = 4194304 >>> 213 | 4194304 << -213;
    private static int fallbackValueOne = Integer.reverse(0);
    private static int fallbackValueThree = Integer.reverse(0);
    private static int defaultValueOne = 0 >>> 187 | 0 << -187;
    private final VariantType variant;
    private final PacketWriter2 payloadBody;
    private final int valueOne;
    private final int valueTwo;
    private final int valueThree;

    @Override
    public void write(ByteBuf buf, NettyCodecContext nettyCodecContext) {
        int ordinal = variant.ordinal();
        // In this context one variant is missing, so later ordinals are shifted down by one
        if (nettyCodecContext.isBefore(NettyCodecContext.VARIANT_SHIFT) && ordinal >= ordinalThreshold) ordinal--;

        // The possibly shifted ordinal is the one written to the buffer.
        BufferUtils.writeVarInt(buf, ordinal);

        // The body is chosen by the unshifted ordinal, so a variant gets the same body in every
        // context.
        switch (variant.ordinal()) {
            case 0:
            case 1:
            case 2:
                payloadBody.write(buf, nettyCodecContext);
                break;
            case 3:
                // Writes the three ints as four-byte big-endian values, in field order.
                buf.writeInt(valueOne);
                buf.writeInt(valueTwo);
                buf.writeInt(valueThree);
                break;
            // Other variants carry only the index.
            default:
                break;
        }
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.VARIANT;
    }

    public VariantPacket(VariantType variant, PacketWriter2 payload) {
        this(variant, payload, fallbackValueOne, defaultValueOne, fallbackValueThree);
    }

    public VariantPacket(VariantType variant) {
        this(variant, null, defaultValueTwo, defaultValueThree, defaultValueTwo2);
    }

    /**
     * Sets the three ints for the ordinal-3 body, with no payload.
     */
    public VariantPacket(VariantType variant, int i, int i1, int i2) {
        this(variant, null, i, i1, i2);
    }

}
