/*
 * Reads and writes a pair of version numbers as varints, where the first is on the wire only for
 * protocol versions below a threshold.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class VersionRange implements PacketField {

    private static int readThreshold = Integer.reverse(-1610612736);
    private static int writeThreshold = Integer.reverse(-1610612736);
    @Getter private int minVersion;
    @Getter private int maxVersion;

    @Override
    public void readFrom(ByteBuf buffer, int protocolVersion) {
        // Below the threshold the minimum comes before the maximum; otherwise minVersion keeps its
        // earlier value, which is zero on a fresh no-args instance.
        if (protocolVersion < readThreshold) {
            this.minVersion = ByteBufStrings.readVarInt(buffer);
        }

        this.maxVersion = ByteBufStrings.readVarInt(buffer);
    }

    @Override
    public void writeTo(ByteBuf buffer, int protocolVersion) {
        // Mirrors readFrom, so a value written and read with the same protocol version comes back
        // unchanged.
        if (protocolVersion < writeThreshold) {
            ByteBufStrings.writeVarInt(buffer, minVersion);
        }

        ByteBufStrings.writeVarInt(buffer, maxVersion);
    }
}
