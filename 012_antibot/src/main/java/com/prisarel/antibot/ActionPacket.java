/*
 * Writes a play-state action packet: a VarInt id taken from the action's enum position, lowered by
 * one on older protocols, then a body picked by that position, either a nested packet writer or
 * three raw ints.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ActionPacket implements PacketListener {

    /**
     * These start at zero, since reversing the bits of zero gives zero, and they are not final, so
     * the shorter constructors pass whatever they hold at that moment.
     */
    private static int firstShift = Integer.reverse(0);
    private static int secondShift = Integer.reverse(0);
    private static int thirdMask = Integer.reverse(0);
    private static int fourthMask = Integer.reverse(0);
    private static int fifthMask = Integer.reverse(0);
    private static int sixthShift = Integer.reverse(0);
    private static int actionThreshold = 2;

    private final ActionType actionType;
    private final NettyPacket payloadWriter;
    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;

    public ActionPacket(ActionType actionType) {
        this(actionType, null, firstShift, secondShift, thirdMask);
    }

    public ActionPacket(ActionType actionType, NettyPacket payloadWriter) {
        this(actionType, payloadWriter, fourthMask, fifthMask, sixthShift);
    }

    public ActionPacket(ActionType actionType, int firstValue, int secondValue, int thirdValue) {
        this(actionType, null, firstValue, secondValue, thirdValue);
    }

    @Override
    public void write(ByteBuf out, ProtocolDirection dir) {
        int id = actionType.ordinal();
        // older protocols lack one action, so the ids after it move down by one
        if (dir.isOlderThan(ProtocolDirection.ACTION_ID_SHIFT_VERSION) && id >= actionThreshold) {
            // For example, position 3 goes out as id 2 on an older protocol.
            id--;
        }

        PacketBufWriter.writeVarInt(out, id);

        // The body is picked by the unshifted position, so it never depends on the protocol's id
        // shift.
        switch (actionType.ordinal()) {

            case 0:
            case 1:
            case 2: {
                // This needs a non-null writer, so these actions must be built with the
                // two-argument constructor.
                payloadWriter.writeTo(out, dir);
                break;
            }

            case 3:
                out.writeInt(firstValue);
                out.writeInt(secondValue);
                out.writeInt(thirdValue);
                break;

            default:
                break;
        }
    }

    @Override
    public PacketState getCounter() {
        return PacketState.PLAY;
    }
}
