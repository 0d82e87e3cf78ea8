/*
 * Packet holding a PacketType and a password. It is written as one byte for the type's ordinal,
 * then the password via StringCodec2, and read back in that same order. The protocol version is
 * ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SecretPacket implements Packet {

    private PacketType type;
    private String password;
    
    public SecretPacket(PacketType type, String password) {
        this.type = type;
        this.password = password;
    }
    
    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        buf.writeByte(this.type.ordinal());
        StringCodec2.writeString(buf, password);
    }
    
    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.type = PacketType.fromId(buf.readByte());
        this.password = StringCodec2.readString(buf);
    }
    
    /**
     * Leaves both fields null until read fills them from a buffer.
     */
    public SecretPacket() {}
    
    public String getPassword() {
        return password;
    }

    public PacketType getType() {
        return type;
    }
}
