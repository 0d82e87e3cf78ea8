package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class EntitySpawnPacket implements Packet {

    private final double posX;
    private final double posY;
    private final double posZ;
    private final float yaw;
    private final float pitch;
    private final int entityId;
    private static int flagsByte = 0 >>> 3 | 0 << ~3 + 1;
    private static int padding = Integer.reverse(0);
    private static int onGround = (4096 >>> 12 | 4096 << -12) & ~0;

    public EntitySpawnPacket(double posX, double posY, double posZ, float yaw, float pitch, int entityId) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.yaw = yaw;
        this.pitch = pitch;
        this.entityId = entityId;
    }

    @Override
    public PacketType getType() {
        return PacketType.seedD;
    }

    @Override
    public void write(ByteBuf buf, PacketContext options) {
        if (options.isAtLeast(PacketContext.seedH)) {
            BufferUtil.writeVarInt(buf, entityId);
        }

        buf.writeDouble(posX);
        buf.writeDouble(posY);
        buf.writeDouble(posZ);

        if (options.isAtLeast(PacketContext.seedH)) {
            buf.writeDouble(0D);
            buf.writeDouble(0D);
            buf.writeDouble(0D);
        }

        buf.writeFloat(yaw);
        buf.writeFloat(pitch);

        if (options.isAtLeast(PacketContext.seedH)) {
            buf.writeInt(padding);
        } else {
            buf.writeByte(flagsByte);
        }

        if (options.isAtLeast(PacketContext.trailingIdVersion) && options.isBefore(PacketContext.seedH)) {
            BufferUtil.writeVarInt(buf, entityId);
        }

        if (options.isAtLeast(PacketContext.groundMinVersion) && options.isAtMost(PacketContext.groundMaxVersion)) {
            buf.writeBoolean(onGround != 0);
        }
    }
}
