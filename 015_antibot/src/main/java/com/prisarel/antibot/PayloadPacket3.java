package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class PayloadPacket3 implements PacketWritable {
    private static int fallbackValueTwo;
    private static int ordinalThreshold;
    private final PayloadType2 payloadType;
    private final PacketCodec2 payloadWriter;
    private static int defaultValueTwo;
    private static int fallbackValueThree;
    private static int defaultValueOne = Integer.reverse(0);
    private final int secondValue;
    private static int fallbackValueOne;
    private final int firstValue;
    private static int defaultValueThree;
    private final int thirdValue;
    static {
        defaultValueTwo = (0 >>> 252 | 0 << -252) & ~0;
        defaultValueThree = Integer.reverse(0);
        fallbackValueOne = (0 >>> 41 | 0 << ~41+1) & ~0;
        fallbackValueTwo = 0 >>> 161 | 0 << -161;
        fallbackValueThree = Integer.reverse(0);
        ordinalThreshold = Integer.reverse(1073741824);
    }
    @Override
    public PacketType getKind() {
        return PacketType.PAYLOAD;
    }

    public PayloadPacket3(PayloadType2 kind, int firstValue, int secondValue, int thirdValue) {
        this(kind, null, firstValue, secondValue, thirdValue);
    }

    public PayloadPacket3(PayloadType2 kind, PacketCodec2 writer) {
        this(kind, writer, fallbackValueOne, fallbackValueTwo, fallbackValueThree);
    }

    public PayloadPacket3(PayloadType2 kind) {
        this(kind, null, defaultValueOne, defaultValueTwo, defaultValueThree);
    }

    @Generated
    private PayloadPacket3(PayloadType2 payloadType, PacketCodec2 payloadWriter, int firstValue, int secondValue, int thirdValue) {
        this.payloadType = payloadType;
        this.payloadWriter = payloadWriter;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public void write(ByteBuf buf, PacketFlags flags) {
        int ordinal = payloadType.ordinal();
        // With this flag set, ordinals from the threshold on are shifted down by one
        if (flags.has(PacketFlags.ORDINAL_SHIFT) && ordinal >= ordinalThreshold) {
            ordinal--;
        }
        FrameLengthReader.writeVarInt(buf, ordinal);

        switch (payloadType.ordinal()) {
            case 0, 1, 2 -> payloadWriter.encode(buf, flags);
            case 3 -> {
                buf.writeInt(firstValue);
                buf.writeInt(secondValue);
                buf.writeInt(thirdValue);
            }
        }
    }
}
