/*
 * Encodes a play-section packet that writes its action's ordinal as a VarInt and then a body
 * chosen by the action. TITLE, SUBTITLE and ACTION_BAR write the text payload, TIMES writes three
 * ints, and any other action writes nothing after the ordinal. Each constructor fills either the
 * payload or the three values, and the public ones take the unused values from the static
 * defaults. The part passed to write decides whether the ordinal is shifted down for older parts.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ActionPacket implements Packet {

    private static int defaultA = 0;
    private static int defaultB = 0;
    private static int defaultC = 0;
    private static int defaultD = 0;
    private static int defaultE = 0;
    private static int defaultF = 0;
    /**
     * With a limit of 2 on an older part, ordinals 0 and 1 are written unchanged, while ordinal 2
     * becomes 1 and ordinal 3 becomes 2.
     */
    private static int ordinalLimit = 2;
    private final ActionType2 action;
    private final PacketCodec2 payload;
    private final int value1;
    private final int value2;
    private final int value3;

    public ActionPacket(ActionType2 action) {
        this(action, null, defaultA, defaultB, defaultC);
    }

    /**
     * Every public constructor routes through here so that all five fields are set in one place.
     */
    private ActionPacket(ActionType2 action, PacketCodec2 payload, int value1, int value2, int value3) {
        this.action = action;
        this.payload = payload;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    public ActionPacket(ActionType2 action, int value1, int value2, int value3) {
        this(action, null, value1, value2, value3);
    }

    public ActionPacket(ActionType2 action, PacketCodec2 payload) {
        this(action, payload, defaultD, defaultE, defaultF);
    }

    @Override
    public void write(ByteBuf byteBuf, CaptchaPart captchaPart) {
        int ordinal = this.action.ordinal();
        // older versions lack one action, so the later ordinals shift down by one
        if (captchaPart.isOlderThan(CaptchaPart.ACTION_BAR_ADDED) && ordinal >= ordinalLimit)
            ordinal--;
        VarIntWriter.writeVarInt(byteBuf, ordinal);
        // The body is chosen from the real action rather than from the adjusted ordinal, so an
        // older part keeps the same body layout as a newer one.
        switch (this.action) {
            case TITLE:
            case SUBTITLE:
            case ACTION_BAR:
                this.payload.write(byteBuf, captchaPart);
                break;
            case TIMES:
                // Netty writes each value as a 4-byte big-endian int, so a TIMES body is always 12
                // bytes in the order value1, value2, value3.
                byteBuf.writeInt(this.value1);
                byteBuf.writeInt(this.value2);
                byteBuf.writeInt(this.value3);
                break;
            default:
                break;
        }
    }

    @Override
    public Section getType() {
        return Section.PLAY;
    }
}
