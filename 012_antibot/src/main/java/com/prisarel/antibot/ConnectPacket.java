/*
 * Reads and writes a message body that is an 8-byte placeholder below protocol version 2 and empty
 * from version 2 on; no field values are kept.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ConnectPacket implements ByteBufCodec {

    private static final int skipThreshold = 2;
    private static final int padThreshold = 2;
    private static final int skipLength = 8;

    @Override
    public void encode(ByteBuf buf, int protocolVersion) {
        if (protocolVersion < padThreshold) {
            // The eight zero bytes of this long match skipLength in decode4, so both ends stay
            // aligned.
            buf.writeLong(0L);
        }
    }

    @Override
    public void decode4(ByteBuf buf, int protocolVersion) {
        if (protocolVersion < skipThreshold) {
            buf.skipBytes(skipLength);
        }
    }
}
