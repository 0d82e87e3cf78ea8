package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PlayerPositionPacket implements Packet {
    /**
     * Integer.reverse(0) is 0, so the flags byte is always 0.
     */
    private static int flags = Integer.reverse(0);
    private static int extraFlag;

    static {
        // Bit 31 reverses to bit 0, so extraFlag is 1 and the trailing boolean is true.
        extraFlag = Integer.reverse(Integer.MIN_VALUE);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    private final double x;
    private final double y;
    private final double z;

    private final float yaw;
    private final float pitch;

    private final int teleportId;

    /**
     * The write order fixes the wire layout. The last two fields are written only when apiversion
     * allows them.
     */
    @Override
    public void write(ByteBuf buf, EncodingContext apiversion) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);

        buf.writeByte(flags);

        if (apiversion.supports(EncodingContext.HAS_TITLE)) {
            IntCodec.writeVarInt(buf, teleportId);
        }

        if (apiversion.supports(EncodingContext.HAS_EXTRA) && apiversion.contains(EncodingContext.HAS_ON_GROUND)) {
            buf.writeBoolean(extraFlag != 0);
        }
    }

    public PlayerPositionPacket(double x, double y, double z, float yaw, float pitch, int teleportId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.teleportId = teleportId;
    }
}
