/*
 * A login packet with a name, a protocol version and a pair of strings. write and read use the
 * same order: name, a 16-bit version, first string, second string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.Getter;

public class LoginPacket2 implements Packet
{

    private String name;

    private int protocolVersion;

    @Getter
    private StringPair credentials;

    public LoginPacket2()
    {
    }

    public LoginPacket2( String name, int protocolVersion, StringPair credentials )
    {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.credentials = credentials;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The protocolVersion argument is ignored, and the packet writes its own field.
     */
    @Override
    public void write(ByteBuf buf, int protocolVersion)
    {
        StringCodec2.writeString( buf, name );
        // Only the low 16 bits are written and read back as unsigned, so 70000 returns as 4464.
        buf.writeShort( this.protocolVersion );
        // credentials must be set first, because the no-argument constructor leaves it null.
        StringCodec2.writeString( buf, credentials.getFirst() );
        StringCodec2.writeString( buf, credentials.getSecond() );
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion)
    {
        name = StringCodec2.readString( buf );
        this.protocolVersion = buf.readUnsignedShort();
        // Java evaluates arguments left to right, so the first string read becomes first.
        credentials = new StringPair( StringCodec2.readString( buf ), StringCodec2.readString( buf ) );
    }
}
