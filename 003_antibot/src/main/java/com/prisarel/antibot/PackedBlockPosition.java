/*
 * Encodes a named block position with an angle into a buffer, choosing the layout by protocol
 * version. Newer versions frame the packed coordinates and angle with the name in front and an
 * extra zero float at the end.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PackedBlockPosition implements ProtocolEncoder {

    private final String name;
    /**
     * Whole-block coordinates, each later cut to its own bit field of the packed long.
     */
    private final int blockX, blockY, blockZ;
    private final float angle;

    @Override
    public PacketType2 getCodec() {
        return PacketType2.POSITION;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        // Name is written only when the version is at or after POSITION_NAME_VERSION; older
        // clients get the packed long first.
        if (version.isAtLeast(ProtocolVersion.POSITION_NAME_VERSION)) {
            StringCodec.writeString(buf, name);
        }

        // x, z and y packed into a single long
        buf.writeLong(((long) (blockX & blockXMask) << blockXShift)
                | ((long) (blockZ & blockZMask) << blockZShift)
                | (long) (blockY & maskShiftUnused));

        // The angle is written as a 4-byte float straight after the 8-byte packed position.
        buf.writeFloat(angle);

        // Same version test as the name, so the leading name and the trailing zero float always
        // appear together or not at all.
        if (version.isAtLeast(ProtocolVersion.POSITION_NAME_VERSION)) {
            buf.writeFloat(0);
        }
    }

    /**
     * Shift amounts and masks are worked out once at class load; each mask is applied before its
     * shift so a negative coordinate's sign bits cannot spill into the neighbouring fields.
     */
    private final static int blockXShift = 2490368 >>> 144 | 2490368 << -144;
    private final static long blockXMask = Long.reverse(-274877906944L);

    private final static int blockZShift = 1536 >>> 199 | 1536 << -199;
    private final static long blockZMask = Long.reverse(-274877906944L);

    private final static long maskShiftUnused = Long.reverse(-4503599627370496L);
}
