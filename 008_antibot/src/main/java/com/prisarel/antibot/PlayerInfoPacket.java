/*
 * Holds a fixed snapshot of a UUID, an entity id, a position, three angles, a view distance and
 * three shorts, and writes them to a Netty buffer in one fixed order. The static resolveTypeCode
 * picks one of six static codes for a protocol Direction by testing thresholds in turn. The fields
 * are final, so one instance can be written any number of times with the same bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

public class PlayerInfoPacket implements PacketEncoder {

    final UUID playerUuid;
    final double posY;
    final float pitch;
    final float rollDegrees;
    final short headerFlags;
    final int packetId;
    final int entityId;
    final double posX;
    private static final float scaleConstant = 0.7111111f;
    final float yawDegrees;
    static int typeCodeF = Integer.reverse(603979776);
    static int typeCodeE = Integer.reverse(-1006632960);
    static int typeCodeH = Integer.reverse(1409286144);
    final short flagsLast;
    static int typeCodeG = Integer.reverse(1677721600);
    static int typeCodeI = 5760 >>> 7 | 5760 << -7;
    static int typeCodeD = 71 >>> 0 | 71 << 0;
    static float xScale = Float.intBitsToFloat(Integer.reverse(-2033160964));
    final short mapIndex;
    static float yScale = Float.intBitsToFloat(Integer.reverse(-2033160964));
    static float pitchScale = Float.intBitsToFloat(-1617230416 >>> 223 | -1617230416 << ~223 + 1);
    final int viewDistance;
    final double posZ;

    public PlayerInfoPacket(int packetId, UUID playerUuid, int entityId, double posZ, double posX, double posY, float rollDegrees, float yawDegrees, float pitch, int viewDistance, short headerFlags, short mapIndex, short flagsLast) {
        this.packetId = packetId;
        this.playerUuid = playerUuid;
        this.entityId = entityId;
        this.posZ = posZ;
        this.posX = posX;
        this.posY = posY;
        this.rollDegrees = rollDegrees;
        this.yawDegrees = yawDegrees;
        this.pitch = pitch;
        this.viewDistance = viewDistance;
        this.headerFlags = headerFlags;
        this.mapIndex = mapIndex;
        this.flagsLast = flagsLast;
    }

    @Override
    public void write(ByteBuf buffer, Direction direction) {
        // The statements here set the wire order: a VarInt id, the UUID as two longs with the most
        // significant half first, a VarInt entity id, doubles for Z, X and Y, three angle bytes, a
        // VarInt and then three shorts. A reader must consume them in exactly this order.
        ByteBufCodec.writeVarInt(buffer, packetId);
        buffer.writeLong(playerUuid.getMostSignificantBits());
        buffer.writeLong(playerUuid.getLeastSignificantBits());
        ByteBufCodec.writeVarInt(buffer, entityId);
        buffer.writeDouble(posZ);
        buffer.writeDouble(posX);
        buffer.writeDouble(posY);
        // Each angle is multiplied by its own static scale factor and cast to int. writeByte keeps
        // only the low eight bits, so a product outside the byte range wraps around instead of
        // being clamped.
        buffer.writeByte((int) (rollDegrees * (xScale)));
        buffer.writeByte((int) (yawDegrees * (yScale)));
        buffer.writeByte((int) (pitch * (pitchScale)));
        ByteBufCodec.writeVarInt(buffer, viewDistance);
        // The shorts widen to int for writeShort, which writes their low sixteen bits, so each
        // value goes out unchanged.
        buffer.writeShort(headerFlags);
        buffer.writeShort(mapIndex);
        buffer.writeShort(flagsLast);
    }

    // Checks the constants in order and falls back to typeCodeI when none matches.
    public static int resolveTypeCode(Direction direction) {
        // The first test that matches wins, so a direction that meets several thresholds gets the
        // code of the earliest one listed, and a direction that meets none gets typeCodeI.
        return direction.isAtLeast(Direction.NEWEST)
                ? typeCodeD
                : direction.isAtLeast(Direction.NEWER)
                ? typeCodeE
                : direction.isAtLeast(Direction.NEW)
                ? typeCodeF
                : direction.isAtLeast(Direction.OLD)
                ? typeCodeG
                : direction.isAtLeast(Direction.OLDER)
                ? typeCodeH
                : typeCodeI;
    }
}
