/*
 * Writes a verification packet into a Netty buffer in two stages. encode writes the packet id as a
 * VarInt and a version byte, then fields chosen by the given flags. encodeTail writes the
 * payload's four header bytes, its data length as a VarInt, and the raw data. The static values
 * supply the written booleans, the fallback VarInt and the extra room reserved before the tail.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BotVerifyPacket implements PacketWritable {

    private static int flagOne;
    private static int flagTwo = Integer.reverse(0);
    private static int flagThree = Integer.reverse(0);
    private static int fallbackValue;
    private static int headerLength;

    static {
        flagOne = Integer.reverse(0);
        fallbackValue = (0 >>> 100 | 0 << -100) & ~0;
        headerLength = (256 >>> 230 | 256 << ~230 +1) & ~0;
    }

    private final int packetId;
    private final byte version;
    private final PacketPayload payload;

    @Override
    public void encode(ByteBuf buf, PacketFlag flag) {
        BufferCodec.writeVarInt(buf, packetId);
        buf.writeByte(version);

        // This boolean is written only when TWO is present and ONE also passes check, so a reader
        // must apply the same test to stay aligned with the bytes that follow.
        if (flag.has(PacketFlag.TWO) && flag.check(PacketFlag.ONE)) {
            buf.writeBoolean(flagTwo != 0);
        }

        if (flag.has(PacketFlag.THREE)) {
            buf.writeBoolean(flagThree != 0);
        }

        // Encode always ends with exactly one field, a boolean when ONE is present and otherwise a
        // VarInt.
        if (flag.has(PacketFlag.ONE)) {
            buf.writeBoolean(flagOne != 0);
        } else {
            BufferCodec.writeVarInt(buf, fallbackValue);
        }
    }

    public void encodeTail(ByteBuf buf) {
        // Reserves room for the header, the length prefix and the data in one step, so the writes
        // below do not grow the buffer piece by piece.
        buf.ensureWritable(headerLength + BufferCapacityPolicy.capacityFor(payload.data.length) + payload.data.length);
        buf.writeByte(payload.offset);
        buf.writeByte(payload.capacity);
        buf.writeByte(payload.position);
        buf.writeByte(payload.length);
        BufferCodec.writeVarInt(buf, payload.data.length);
        buf.writeBytes(payload.data);
    }

    @Override
    public PacketType getType() {
        return PacketType.DEFAULT;
    }
}
