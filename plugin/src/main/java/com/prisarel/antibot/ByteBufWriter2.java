/*
 * Contract for writing framing into a Netty ByteBuf, given a buffer plus a packet id or a length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteBufWriter2 {

    void writeHeader(ByteBuf body, int packetId);

    void writeFooter(ByteBuf header, int packetLength);
}
