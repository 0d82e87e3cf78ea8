/*
 * Serializes a packet as a varint id and a sub-id byte, followed by boolean or varint fields
 * chosen by the flags of the buffer type. A second method writes protocol info as four version
 * bytes and then a length-prefixed byte array. The flag fields are static, so all instances share
 * them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class InfoPacket implements Packet {
    private final int packetId;
    private final byte subId;
    // room for the four single-byte version fields
    private static int headerSize = 4;
    private static boolean optionalFlag = false;
    private static boolean enabledFlag = false;
    private final ProtocolInfo info;
    private static boolean hasFlag = false;
    private static int seedD = 0;

    public InfoPacket(int packetId, byte subId, ProtocolInfo info) {
        this.packetId = packetId;
        this.subId = subId;
        this.info = info;
    }

    @Override
    public void write(ByteBuf out, PacketBufferType type) {
        ByteBufWriter.writeVarInt(out, packetId);
        out.writeByte(subId);
        // Both conditions must hold: FLAG_A present and FLAG_B set.
        if (type.has(PacketBufferType.FLAG_A) && type.isSet(PacketBufferType.FLAG_B)) {
            out.writeBoolean(enabledFlag);
        }
        if (type.has(PacketBufferType.FLAG_C)) {
            out.writeBoolean(hasFlag);
        }
        // FLAG_B chooses the last field: a boolean when present, otherwise a varint.
        if (type.has(PacketBufferType.FLAG_B)) {
            out.writeBoolean(optionalFlag);
        } else {
            ByteBufWriter.writeVarInt(out, seedD);
        }
    }

    public void writeInfo(ByteBuf out) {
        // Reserves all space up front. For example, 10 data bytes with a one-byte length prefix
        // need 4 + 1 + 10 = 15 bytes.
        out.ensureWritable(headerSize + EncodedPacket.varIntSize(info.data.length) + info.data.length);
        out.writeByte(info.versionMajor);
        out.writeByte(info.versionMinor);
        out.writeByte(info.versionPatch);
        out.writeByte(info.versionBuild);
        // The length comes before the bytes so a reader knows where the data ends.
        ByteBufWriter.writeVarInt(out, info.data.length);
        out.writeBytes(info.data);
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.DEFAULT_STATE;
    }
}
