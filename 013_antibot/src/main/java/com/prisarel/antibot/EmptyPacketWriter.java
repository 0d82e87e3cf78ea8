/*
 * Implements Packet3 with both methods left empty, so neither call writes anything to the buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class EmptyPacketWriter implements Packet3 {

    @Override
    public void writeFlag(ByteBuf buf, int mask) {
    }

    @Override
    public void writeValue(ByteBuf buf, int listSize) {
    }
}
