/*
 * Packet carrying a name, a timestamp, a code and an extra string, serialised in that fixed order
 * with the code as a VarInt. The extra field depends on the version and is present only when the
 * version reaches the static thresholds.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SessionPacket implements Packet {

    // Protocol version from which the extra field is read
    private static int readSinceVersion = 3;
    // Protocol version from which the extra field is written
    private static int writeSinceVersion = 3;

    private String name;
    private long timestamp;
    private int code;
    private String extra;

    @Override
    public void write(ByteBuf buf, int version) {
        PacketCodec2.writeNullableString(buf, name);
        buf.writeLong(timestamp);
        PacketCodec2.writeVarInt(buf, code);
        // With the threshold at 3, version 2 writes only name, timestamp and code, so reading must
        // apply the same gate to stay aligned.
        if (version >= writeSinceVersion) {
            PacketCodec2.writeNullableString(buf, extra);
        }
    }

    @Override
    public void read(ByteBuf buf, int version) {
        name = PacketCodec2.readString(buf);
        timestamp = buf.readLong();
        code = PacketCodec2.readVarInt(buf);
        if (version >= readSinceVersion) {
            extra = PacketCodec2.readString(buf);
        }
    }
}
