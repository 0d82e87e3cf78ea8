/*
 * A packet that writes a channel mode as a VarInt ordinal, followed by a text body or three timing
 * integers, depending on the mode. The constructors differ only in which body and numbers they
 * fill in, using static default or fallback values for the ones they leave out.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ModePacket implements Packet {

    /**
     * Static values used by the constructors that omit numbers; ordinalThreshold is the first
     * ordinal shifted down in legacy contexts.
     */
    private static int fallbackX = 0 >>> 200 | 0 << -200;
    private final int y;
    private static int defaultY = Integer.reverse(0);
    private final int x;
    private final StringPayload body;
    private static int ordinalThreshold = Integer.reverse(1073741824);
    private final int z;
    private final ChannelState mode;
    private static int fallbackZ = Integer.reverse(0);
    private static int fallbackY = 0 >>> 228 | 0 << -228;
    private static int defaultX = Integer.reverse(0);
    private static int defaultZ = Integer.reverse(0);

    @Override
    public PacketType getType() {
        return PacketType.DEFAULT;
    }

    private ModePacket(ChannelState mode, StringPayload body, int x, int y, int z) {
        this.mode = mode;
        this.body = body;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void encode(ByteBuf buf, EncodeContext flags) {
        int ordinal = this.mode.ordinal();
        // Legacy contexts lack the mode at the threshold, so later ordinals move down by one
        if (flags.matches(EncodeContext.LEGACY_IDS) && ordinal >= ordinalThreshold) {
            --ordinal;
        }

        BufferHelper.writeVarInt(buf, ordinal);
        // TITLE, SUBTITLE and ACTION_BAR add the text body and TIMES adds three ints; any other
        // mode writes only the ordinal.
        switch (this.mode) {
            case TITLE:
            case SUBTITLE:
            case ACTION_BAR:
                this.body.write(buf, flags);
                break;
            case TIMES:
                buf.writeInt(this.x);
                buf.writeInt(this.y);
                buf.writeInt(this.z);
        }

    }

    /**
     * Passes no body and the static default numbers, so this suits modes that write only the
     * ordinal or TIMES.
     */
    public ModePacket(ChannelState mode) {
        this(mode, null, defaultX, defaultY, defaultZ);
    }

    public ModePacket(ChannelState mode, int x, int y, int z) {
        this(mode, null, x, y, z);
    }

    /**
     * The body is kept and the fallback numbers fill x, y and z, which only TIMES would write.
     */
    public ModePacket(ChannelState mode, StringPayload body) {
        this(mode, body, fallbackX, fallbackY, fallbackZ);
    }
}
