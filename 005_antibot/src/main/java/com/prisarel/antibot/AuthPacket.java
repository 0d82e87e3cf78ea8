/*
 * Serializes an authentication record of name, timestamp, version number and token to and from a
 * Netty buffer, with read taking the fields in the same order write puts them so both sides agree
 * on the layout. Whether the token is included depends on the protocol version passed in, not on
 * the stored version field.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class AuthPacket implements PacketCodec2 {

    @Getter private String name;
    @Getter private long timestamp;
    @Getter private int version;
    @Getter private String token;

    @Override
    public void write(ByteBuf buf, int version) {
        BufferCodec.writeString(buf, name);
        buf.writeLong(timestamp);
        // The field is what gets encoded here, while the parameter of the same name only decides
        // whether the token follows.
        BufferCodec.writeVarInt(buf, this.version);

        if (version >= writeTokenVersion)
            BufferCodec.writeString(buf, token);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        name = BufferCodec.readString(buf);
        timestamp = buf.readLong();
        this.version = BufferCodec.readVarInt(buf);

        if (version >= readTokenVersion)
            token = BufferCodec.readString(buf);
    }

    // the token is only present from this protocol version on
    private static final int writeTokenVersion = 3;
    private static final int readTokenVersion = 3;

}
