package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Writes the mode ordinal as a VarInt, then a payload or three ints depending on the mode.
 */
public class ModePacket implements Packet {

    private final PositionType mode;
    private final KeyedPacketWriter payload;
    private final int coordX;
    private final int coordY;
    private final int coordZ;
    private static int defaultCoordZ = Integer.reverse(0);
    private static int defaultCoordX = Integer.reverse(0);
    private static int defaultCoordY = Integer.reverse(0);
    private static int fallbackX = Integer.reverse(0);
    private static int fallbackZ = Integer.reverse(0);
    private static int skipThreshold = Integer.reverse(1073741824);
    private static int fallbackMode = Integer.reverse(0);

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    /**
     * Only STARTUP, KEEPALIVE and FRAMED write the payload. A null payload with those modes fails
     * in encode.
     */
    public ModePacket(PositionType mode, KeyedPacketWriter payload) {
        this(mode, payload, fallbackX, fallbackMode, fallbackZ);
    }

    public ModePacket(PositionType mode, int coordX, int coordY, int coordZ) {
        this(mode, null, coordX, coordY, coordZ);
    }

    @Override
    public void encode(ByteBuf buf, EncodingContext ctx) {
        int modeId = mode.ordinal();
        // With the flag set, ordinals at or above skipThreshold are lowered by one. Because the
        // wire id comes from the enum ordinal, reordering PositionType changes what is sent.
        if (ctx.hasFlag(EncodingContext.FLAG) && modeId >= skipThreshold) {
            --modeId;
        }
        IntCodec.writeVarInt(buf, modeId);
        // Modes not listed here send only the id.
        switch (mode) {
            case STARTUP:
            case KEEPALIVE:
            case FRAMED: {
                payload.write(buf, ctx);
                break;
            }
            case COORDS: {
                buf.writeInt(coordX);
                buf.writeInt(coordY);
                buf.writeInt(coordZ);
                break;
            }
        }
    }

    /**
     * The payload is null, so use this constructor only with modes that never write a payload.
     */
    public ModePacket(PositionType mode) {
        this(mode, null, defaultCoordX, defaultCoordY, defaultCoordZ);
    }

    private ModePacket(PositionType mode, KeyedPacketWriter payload, int coordX, int coordY, int coordZ) {
        this.mode = mode;
        this.payload = payload;
        this.coordX = coordX;
        this.coordY = coordY;
        this.coordZ = coordZ;
    }
}
