/*
 * Carries a handshake's version, username and optional message, decoding and encoding them against
 * a Netty ByteBuf in one fixed order: varint version, then the two strings. The protocol argument
 * is unused, and write must keep read's order. Lombok generates the getters, the private fields
 * and both constructors.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class HandshakePacket3 implements Packet2 {

    int version;
    String username;
    @Nullable String message;

    @Override
    public void read(ByteBuf buf, int protocol) {
        version = PacketIO.readVarInt(buf);
        username = PacketIO.readString(buf);
        message = PacketIO.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketIO.writeVarInt(buf, version);
        PacketIO.writeString(buf, username);
        PacketIO.writeString(buf, message);
    }

}
