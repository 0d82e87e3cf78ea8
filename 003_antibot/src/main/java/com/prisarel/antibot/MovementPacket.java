package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class MovementPacket implements ProtocolEncoder {
    private static int booleanValue;
    private final double z;
    private final double y;
    private static int byteValue;
    private final double x;
    private final int count;
    private final float yaw;
    private static int intValue = Integer.reverse(0);
    private final float pitch;

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        if (version.isAtLeast(ProtocolVersion.EXTENDED_MOVEMENT)) {
            ByteBufCodec.writeVarInt(buf, this.count);
        }
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        if (version.isAtLeast(ProtocolVersion.EXTENDED_MOVEMENT)) {
            buf.writeDouble(0.0);
            buf.writeDouble(0.0);
            buf.writeDouble(0.0);
        }
        buf.writeFloat(this.yaw);
        buf.writeFloat(this.pitch);
        if (version.isAtLeast(ProtocolVersion.EXTENDED_MOVEMENT)) {
            buf.writeInt(intValue);
        } else {
            buf.writeByte(byteValue);
        }
        if (version.isAtLeast(ProtocolVersion.TRAILING_COUNT) && version.isBelow(ProtocolVersion.EXTENDED_MOVEMENT)) {
            ByteBufCodec.writeVarInt(buf, this.count);
        }
        if (version.isAtLeast(ProtocolVersion.FLAG_START) && version.isAtMost(ProtocolVersion.FLAG_END)) {
            buf.writeBoolean((booleanValue != 0));
        }
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.PLAY;
    }

    @Generated
    public MovementPacket(double x, double y, double z, float yaw, float pitch, int count) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.count = count;
    }

    static {
        byteValue = (0 >>> 30 | 0 << ~30 + 1) & ~0;
        booleanValue = Integer.reverse(Integer.MIN_VALUE);
    }
}
