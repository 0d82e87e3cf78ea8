/*
 * Encodes a mode settings packet as a var-int mode id followed by a body chosen by the mode. Modes
 * 0 to 2 hand the body to the NamedWriter, mode 3 writes three ints and any other mode sends only
 * the id. The public constructors chain to the private all-args one and fill the fields a mode
 * does not use with static defaults.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ModeSettingsPacket implements ProtocolEncoder {

    private static int DEFAULT_MIN_LEVEL = 0;
    private static int DEFAULT_MAX_LEVEL = 0;
    private static int DEFAULT_INTERVAL = 0;
    private static int DEFAULT_STEP_SIZE = 0;
    private static int DEFAULT_TIMEOUT = 0;
    private static int DEFAULT_LEVEL = 0;
    private static int MODE_THRESHOLD = 2;

    private final ModeConfig mode;
    private final NamedWriter handler;
    private final int minLevel;
    private final int maxLevel;
    private final int stepSize;

    public ModeSettingsPacket(ModeConfig mode) {
        this(mode, null, DEFAULT_MIN_LEVEL, DEFAULT_MAX_LEVEL, DEFAULT_STEP_SIZE);
    }

    public ModeSettingsPacket(ModeConfig mode, int minLevel, int maxLevel, int stepSize) {
        this(mode, null, minLevel, maxLevel, stepSize);
    }

    public ModeSettingsPacket(ModeConfig mode, NamedWriter handler) {
        this(mode, handler, DEFAULT_LEVEL, DEFAULT_INTERVAL, DEFAULT_TIMEOUT);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.MODE_SETTINGS;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion protocol) {
        int modeId = mode.ordinal();
        // On these protocols the mode ids from MODE_THRESHOLD on are sent one lower
        if (protocol.isAtLeast(ProtocolVersion.MODE_SHIFT) && modeId >= MODE_THRESHOLD) {
            --modeId;
        }

        ByteBufCodec.writeVarInt(buf, modeId);
        // The switch uses the unshifted ordinal, so on shifted protocols mode 3 goes out as id 2
        // but still writes its three ints.
        switch (mode.ordinal()) {
            case 0:
            case 1:
            case 2:
                handler.writeTo(buf, protocol);
                break;
            case 3:
                // Netty writes these as fixed 4-byte big-endian ints, unlike the var-int id.
                buf.writeInt(minLevel);
                buf.writeInt(maxLevel);
                buf.writeInt(stepSize);
                break;
            default:
                break;
        }
    }
}
