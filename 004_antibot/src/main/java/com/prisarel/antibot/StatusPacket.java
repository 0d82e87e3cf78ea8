/*
 * Carries an entity id, a status and an optional name, and moves them to and from a ByteBuf in a
 * fixed order: var-int id, one status byte, then a nullable string. The version argument is not
 * used by either method.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StatusPacket implements Packet {

    private int entityId;
    private StatusType status;
    private String name;

    public int getEntityId() {
        return entityId;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        entityId = ByteBufReader.readVarInt(buf);
        // The byte goes through StatusType.fromId, so it must match what write emits.
        status = StatusType.fromId(buf.readByte());
        name = ByteBufReader.readNullableString(buf);
    }

    public String getName() {
        return name;
    }

    public StatusPacket(int entityId, StatusType status, String name) {
        this.entityId = entityId;
        this.status = status;
        this.name = name;
    }

    /**
     * Creates an empty packet for read to fill.
     */
    public StatusPacket() {
    }

    public StatusType getStatus() {
        return status;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteBufReader.writeVarInt(buf, entityId);
        // Writes the enum ordinal, so a null status throws NullPointerException here.
        buf.writeByte(status.ordinal());
        ByteBufReader.writeNullableString(buf, name);
    }

}
