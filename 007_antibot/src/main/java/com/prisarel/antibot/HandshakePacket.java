/*
 * Serializes a handshake as a string token, an unsigned 16-bit protocol version and two credential
 * strings, with read and write using the same field order; both ignore their protocolVersion
 * argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class HandshakePacket implements PacketField {

    @Getter
    private String token;
    @Getter
    private int protocolVersion;
    @Getter
    private StringPair credentials;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        token = ByteBufStrings.readString(buf);
        // The unsigned read gives 0 to 65535, and writeShort keeps only the low 16 bits.
        this.protocolVersion = buf.readUnsignedShort();
        credentials = new StringPair(ByteBufStrings.readString(buf), ByteBufStrings.readString(buf));
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteBufStrings.writeString(buf, token);
        buf.writeShort(this.protocolVersion);
        ByteBufStrings.writeString(buf, credentials.getFirst());
        ByteBufStrings.writeString(buf, credentials.getSecond());
    }
}
