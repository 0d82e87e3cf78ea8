/*
 * Adjusts packet buffers against thresholds kept in PacketPadder3. Below padLimit, writeSecond
 * appends eight zero bytes. Below skipLimit, writeFirst moves the reader index forward by
 * skipLength.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketPadder4 implements ByteWriter {

    private static int MIN_LENGTH;
    private static int PADDING_LIMIT;

    public PacketPadder4() {
    }

    @Override
    public void writeSecond(ByteBuf buffer, int packetLength) {
        if (packetLength < PacketPadder3.padLimit) {
            buffer.writeLong(0L);
        }
    }


    @Override
    public void writeFirst(ByteBuf out, int packetLength) {
        if (packetLength < PacketPadder3.skipLimit) {
            out.skipBytes(PacketPadder3.skipLength);
        }
    }
}
