/*
 * Packet holding a sequence number, a flags value and a byte payload, encoded with the codec
 * helpers. read and write handle the fields in the same order, so a written packet reads back into
 * the same values.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket implements Packet
{
    private int sequence;
    private int flags;
    private byte[] payload;

    public int getSequence()
    {
        return this.sequence;
    }

    public int getFlags()
    {
        return this.flags;
    }

    /**
     * The payload array is stored by reference, not copied.
     */
    public DataPacket(int sequence, int flags, byte[] payload)
    {
        this.sequence = sequence;
        this.flags = flags;
        this.payload = payload;
    }

    /**
     * Fills an instance made with the no-argument constructor; protocolVersion is ignored, so
     * every version uses the same layout.
     */
    @Override
    public void read(ByteBuf buf, int protocolVersion)
    {
        // The order sequence, flags, payload must match write, or the fields read back shifted.
        this.sequence = StringCodec2.readVarInt( buf );
        this.flags = StringCodec2.readVarInt( buf );
        this.payload = StringCodec2.readByteArray( buf );
    }

    public byte[] getPayload()
    {
        return this.payload;
    }

    /**
     * Leaves all fields at zero or null until read fills them.
     */
    public DataPacket()
    {
    }

    /**
     * Writes the same three fields in the same order that read consumes them; protocolVersion is
     * ignored here too.
     */
    @Override
    public void write(ByteBuf buf, int protocolVersion)
    {
        StringCodec2.writeVarInt( buf, this.sequence );
        StringCodec2.writeVarInt( buf, this.flags );
        StringCodec2.writeByteArray( buf, this.payload );
    }
}
