/*
 * Serializes a play-state packet. write emits the id as a VarInt and a type byte, then flag fields
 * whose presence and form depend on the ProtocolDirection version checks. writeFrame separately
 * writes a Frame as four single-byte fields, a VarInt length and the raw pixel bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class EncodedPacket implements Packable {

    private static int extraFlag = 0x0;
    private static int flagValue = 0x0;
    private static int fallbackValue = 0x0;
    private static int optionalFlag = 0x0;
    /**
     * Counts the four single bytes written before the pixel length: offsetX, offsetY, width and
     * height.
     */
    private static int headerSize = 0x4;
    private final int id;
    private final byte typeByte;
    private final Frame payload;

    @Override
    public void write(ByteBuf buf, ProtocolDirection direction) {
        ByteBufWriter.writeVarInt(buf, id);
        buf.writeByte(typeByte);

        // Written only in the range from OPTIONAL_FLAG_ADDED up to, but not including,
        // BOOLEAN_FLAG_ADDED.
        if (direction.isAtLeast(ProtocolDirection.OPTIONAL_FLAG_ADDED) && direction.isBefore(ProtocolDirection.BOOLEAN_FLAG_ADDED)) {
            buf.writeBoolean(optionalFlag != 0x0);
        }

        if (direction.isAtLeast(ProtocolDirection.EXTRA_FLAG_ADDED)) {
            buf.writeBoolean(extraFlag != 0x0);
        }

        // Newer directions encode this value as a boolean, while older ones get the fallback
        // VarInt in its place. With all static ints at 0, this gives false or 0.
        if (direction.isAtLeast(ProtocolDirection.BOOLEAN_FLAG_ADDED)) {
            buf.writeBoolean(flagValue != 0x0);
        } else {
            ByteBufWriter.writeVarInt(buf, fallbackValue);
        }
    }

    @Override
    public PacketState getState() {
        return PacketState.PLAY;
    }

    public void writeFrame(ByteBuf buf) {
        // Reserves the frame's whole size at once: the header, the VarInt length prefix and the
        // pixels themselves.
        buf.ensureWritable(
            headerSize + BufferHolder.varIntLength(payload.pixels.length) + payload.pixels.length
        );
        buf.writeByte(payload.offsetX);
        buf.writeByte(payload.offsetY);
        buf.writeByte(payload.width);
        buf.writeByte(payload.height);
        // The length prefix lets a reader know how many pixel bytes follow.
        ByteBufWriter.writeVarInt(buf, payload.pixels.length);
        buf.writeBytes(payload.pixels);
    }

    public EncodedPacket(int id, byte typeByte, Frame payload) {
        this.id = id;
        this.typeByte = typeByte;
        this.payload = payload;
    }
}
