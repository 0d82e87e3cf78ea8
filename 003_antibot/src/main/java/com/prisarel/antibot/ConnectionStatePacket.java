/*
 * Serialises a UUID as its most and least significant longs, then a boolean flag for newer
 * protocol versions, and labels itself CONNECTION_STATE.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ConnectionStatePacket implements ProtocolEncoder {

    private final long uuidMost;
    private final long uuidLeast;
    private final boolean flag;

    @Override
    public void write(ByteBuf buffer, ProtocolVersion version) {
        buffer.writeLong(uuidMost);
        buffer.writeLong(uuidLeast);
        // Versions below FLAG_MIN_VERSION get 16 bytes; others get 17, the boolean taking one
        // byte.
        if (version.isAtLeast(ProtocolVersion.FLAG_MIN_VERSION)) {
            buffer.writeBoolean(flag);
        }
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.CONNECTION_STATE;
    }
}
