package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IdNamePacket
    implements Packet2
{

    private String id2;
    private int id;

    public int getId()
    {
        return id;
    }

    @Override
    public void write(ByteBuf buffer, int version)
    {
        PacketCodec.writeVarInt(buffer, id);
        PacketCodec.writeDefaultString(buffer, id2);
    }

    @Override
    public void read(ByteBuf buffer, int version)
    {
        id = PacketCodec.readVarInt(buffer);
        id2 = PacketCodec.readDefaultString(buffer);
    }

    public String getName()
    {
        return id2;
    }

    public IdNamePacket()
    {
    }

    public IdNamePacket(int id, String id2)
    {
        this.id = id;
        this.id2 = id2;
    }
}
