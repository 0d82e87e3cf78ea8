/*
 * Reads or writes an 8-byte filler long only when the protocol version is below 2, so the reader
 * and the writer agree on whether the padding is present.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PaddingWriter implements BotEvent {

    @Override
    public void skipIfBelow(final ByteBuf buf, int protocolVersion) {
        if (protocolVersion < 2) {
            buf.skipBytes(8);
        }
    }

    @Override
    public void writePaddingIfBelow(final ByteBuf buf, int protocolVersion) {
        if (protocolVersion < 2) {
            buf.writeLong(0L);
        }
    }
}
