/*
 * Writes the experience packet body: bar progress as a float, then level and total experience as
 * VarInts, in that fixed order for every protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SetExperiencePacket implements Packet {

    private final int totalExperience;
    private final float experienceBar;
    private final int level;

    @Override
    public void write(ByteBuf buffer, ProtocolVersion version) {
        buffer.writeFloat(experienceBar);
        PacketCodec.writeVarInt(buffer, level);
        PacketCodec.writeVarInt(buffer, totalExperience);
    }

    @Override
    public PacketType getType() {
        return PacketType.SET_EXPERIENCE;
    }

    /**
     * Argument order follows the wire order, not the field declaration order.
     */
    public SetExperiencePacket(float experienceBar, int level, int totalExperience) {
        this.experienceBar = experienceBar;
        this.level = level;
        this.totalExperience = totalExperience;
    }
}
