/*
 * Carries a name, a timestamp, an entity id and an optional text field. The fields are encoded to
 * and decoded from a Netty ByteBuf in one fixed order. The text field is written or read only when
 * the protocol version reaches its threshold, so both sides must use the same version for the
 * bytes to line up.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket2 implements ByteWriter {

    String name;
    long timestamp;
    int entityId;
    String text;

    /**
     * Read and write each have their own version threshold for the trailing text field.
     */
    static int minVersionRead = Integer.reverse(-1073741824);
    static int minVersionWrite = -1073741824 >>> 190 | -1073741824 << -190;

    public int getEntityId() {
        return this.entityId;
    }

    @Override
    public void writeSecond(ByteBuf out, int version) {
        VarIntReader.writeNullableString(out, name);
        out.writeLong(timestamp);
        VarIntReader.writeVarInt(out, entityId);
        // Below the threshold the text is omitted entirely, and the reader must skip it under the
        // matching condition.
        if (version >= minVersionWrite) {
            VarIntReader.writeNullableString(out, text);
        }
    }

    @Override
    public void writeFirst(ByteBuf in, int version) {
        // Field order here must mirror writeSecond exactly, or every later field is misread.
        name = VarIntReader.readString(in);
        timestamp = in.readLong();
        entityId = VarIntReader.readVarInt(in);
        if (version >= minVersionRead) {
            text = VarIntReader.readString(in);
        }
    }

    public DataPacket2() {
    }

    public DataPacket2(String name, long timestamp, int entityId, String text) {
        this.name = name;
        this.timestamp = timestamp;
        this.entityId = entityId;
        this.text = text;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getName() {
        return this.name;
    }

    public String getText() {
        return this.text;
    }
}
