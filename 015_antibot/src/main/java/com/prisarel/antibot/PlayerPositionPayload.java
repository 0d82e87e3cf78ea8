package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PlayerPositionPayload implements PacketWritable {

    private final double maskF;
    private final double maskG;
    private final double seedH;
    private final float keyK;
    private final float maskL;

    private static int seedLow = (0 >>> 35 | 0 << ~35 + 1) & ~0;
    private static int maskA = (0 >>> 83 | 0 << -83) & ~0;

    private static int maskC = Integer.reverse(Integer.MIN_VALUE);
    private final int active;

    @Override
    public void write(ByteBuf buf, PacketFlag flag) {
        if (flag.has(PacketFlag.EXTENDED)) {
            FrameLengthReader.writeVarInt(buf, active);
        }
        buf.writeDouble(maskF);
        buf.writeDouble(maskG);
        buf.writeDouble(seedH);
        if (flag.has(PacketFlag.EXTENDED)) {
            buf.writeDouble(0.0D);
            buf.writeDouble(0.0D);
            buf.writeDouble(0.0D);
        }
        buf.writeFloat(keyK);
        buf.writeFloat(maskL);
        if (flag.has(PacketFlag.EXTENDED)) {
            buf.writeInt(maskA);
        } else {
            buf.writeByte(seedLow);
        }
        if (flag.has(PacketFlag.ALTERNATE) && flag.isSet(PacketFlag.EXTENDED)) {
            FrameLengthReader.writeVarInt(buf, active);
        }
        if (flag.has(PacketFlag.FLAGGED) && flag.test(PacketFlag.FLAG_VALUE)) {
            buf.writeBoolean(maskC != 0);
        }
    }

    @Override
    public PacketType packetType() {
        return PacketType.DEFAULT;
    }
}
