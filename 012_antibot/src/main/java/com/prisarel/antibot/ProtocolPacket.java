package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

/**
 * Generates a constructor taking packetId, headerByte and body in declaration order.
 */
@RequiredArgsConstructor
public class ProtocolPacket implements PacketListener {

    private final int packetId;
    private final byte headerByte;
    private final ByteBlock body;

    @Override
    public void encode(ByteBuf byteBuf, ProtocolDirection protocolDirection) {
        PacketBufWriter.writeVarInt(byteBuf, packetId);
        byteBuf.writeByte(headerByte);
        // The tracking boolean is written only for versions from TRACKING_VERSION up to, but not
        // including, ICONS_VERSION.
        if (protocolDirection.isAtLeast(ProtocolDirection.TRACKING_VERSION) && protocolDirection.isBefore(ProtocolDirection.ICONS_VERSION)) {
            byteBuf.writeBoolean(trackingFlag != 0);
        }
        if (protocolDirection.isAtLeast(ProtocolDirection.LOCKED_VERSION)) {
            byteBuf.writeBoolean(lockedFlag != 0);
        }
        // From ICONS_VERSION on, a boolean takes the place of the VarInt icon count.
        if (protocolDirection.isAtLeast(ProtocolDirection.ICONS_VERSION)) {
            byteBuf.writeBoolean(iconsFlag != 0);
        } else {
            PacketBufWriter.writeVarInt(byteBuf, iconCount);
        }
    }

    @Override
    public PacketState getCounter() {
        return PacketState.PLAY;
    }

    private static int trackingFlag;
    private static int lockedFlag;
    private static int iconsFlag;
    private static int iconCount;
    // Four single-byte fields precede the payload in writeTo
    private static int headerLength;

    static {
        trackingFlag = 0;
        lockedFlag = 0;
        iconsFlag = 0;
        iconCount = 0;
        headerLength = 4;
    }

    public void writeTo(ByteBuf byteBuf) {
        // Reserves the whole size up front. For a 200-byte payload that is 4 plus the VarInt size
        // of 200 plus 200.
        byteBuf.ensureWritable(headerLength + VarIntPacket.varIntSize(body.payload.length) + body.payload.length);
        byteBuf.writeByte(body.headerSize);
        byteBuf.writeByte(body.flags);
        byteBuf.writeByte(body.tag);
        byteBuf.writeByte(body.count);
        // The length goes before the payload so a reader knows how many bytes follow.
        PacketBufWriter.writeVarInt(byteBuf, body.payload.length);
        byteBuf.writeBytes(body.payload);
    }
}
