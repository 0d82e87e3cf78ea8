/*
 * Writes a packet that carries a data payload to a Netty buffer in two steps. write() emits the
 * id, the opcode and the flags each protocol version expects. encode() emits the payload's four
 * header bytes followed by its length-prefixed data.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket implements SessionHandler {

    private final PacketData payload;
    private final byte opcode;
    private final int id;

    public void encode(ByteBuf buf) {
        // Space is reserved up front: 4 header bytes, the VarInt length prefix and the data. For
        // 100 data bytes that is 4 + 1 + 100 = 105.
        buf.ensureWritable(headerLength + VarIntSized.varIntSize(payload.data.length) + payload.data.length);
        buf.writeByte(payload.columns);
        buf.writeByte(payload.rows);
        buf.writeByte(payload.x);
        buf.writeByte(payload.z);
        PacketWriter.writeVarInt(buf, payload.data.length);
        buf.writeBytes(payload.data);
    }

    /**
     * Reversing 2^29 moves bit 29 to bit 2, giving 4, one byte each for columns, rows, x and z.
     */
    private static int headerLength = Integer.reverse(536870912);

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        PacketWriter.writeVarInt(buf, id);
        buf.writeByte(opcode);
        // Versions from 1.9 up to but not including 1.17 write this extra boolean.
        if (version.isAtLeast(ProtocolVersion.V1_9) && version.isBefore(ProtocolVersion.V1_17)) {
            buf.writeBoolean(partialBrandBit != 0);
        }
        if (version.isAtLeast(ProtocolVersion.V1_14)) {
            buf.writeBoolean(hasTerminatorBit != 0);
        }
        // newer versions write a flag here, older ones a count
        if (version.isAtLeast(ProtocolVersion.V1_17)) {
            buf.writeBoolean(hasIconsFlag != 0);
        }
        else {
            PacketWriter.writeVarInt(buf, iconCount);
        }
    }

    /**
     * Shifting zero always gives zero, so each of these four statics is 0. The flags are written
     * as false and the count as 0.
     */
    private static int partialBrandBit = (0 >>> 106 | 0 << ~105) & ~0;
    private static int hasTerminatorBit = (0 >>> 60 | 0 << 124) & ~0;
    private static int hasIconsFlag = Integer.reverse(0);
    private static int iconCount = (0 >>> 242 | 0 << -242) & ~0;

    public DataPacket(int id, byte opcode, PacketData payload) {
        this.id = id;
        this.opcode = opcode;
        this.payload = payload;
    }

    @Override
    public PacketType2 openSession() {
        return PacketType2.MAP_DATA;
    }
}
