/*
 * Serializes a player position-and-look packet into a ByteBuf, changing the field layout by the
 * flags in the EncodeContext. The entity id, three extra zero doubles, an int or byte flag field,
 * a trailing id and a trailing boolean are each written only when their context checks pass. The
 * coordinates, yaw and pitch are always written in that order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PlayerPositionLookPacket implements Packet {
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final int entityId;
    private static int flagsInt = (0 >>> 90 | 0 << ~90 + 1) & ~0;
    private static int legacyFlags = (Integer.reverse(0));
    private static int onGround = (33554432 >>> 153 | 33554432 << ~153 + 1) & ~0;

    @Override
    public void encode(ByteBuf buf, EncodeContext context) {
        // Extended layouts put the entity id first as a VarInt.
        if(context.has(EncodeContext.EXTENDED)) {
            BufferHelper.writeVarInt(buf, this.entityId);
        }

        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);

        // Extended layouts add three zero doubles between the coordinates and the rotation.
        if(context.has(EncodeContext.EXTENDED)) {
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeDouble(0);
        }

        buf.writeFloat(this.yaw);
        buf.writeFloat(this.pitch);

        // The flag field is a four-byte int in extended layouts and a single byte otherwise.
        if(context.has(EncodeContext.EXTENDED)) {
            buf.writeInt(flagsInt);
        } else {
            buf.writeByte(legacyFlags);
        }

        // The entity id is repeated at the end only when both checks pass.
        if(context.has(EncodeContext.TRAILING_ID) && context.isSet(EncodeContext.EXTENDED)) {
            BufferHelper.writeVarInt(buf, this.entityId);
        }

        // The trailing boolean is true whenever the static onGround value is nonzero.
        if(context.has(EncodeContext.EXTRA_FLAG) && context.contains(EncodeContext.HAS_LIST)) {
            buf.writeBoolean(onGround != 0);
        }
    }

    @Override
    public PacketType getType() {
        return PacketType.PLAYER_POS_LOOK;
    }

    public PlayerPositionLookPacket(double x, double y, double z, float yaw, float pitch, int entityId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.entityId = entityId;
    }
}
