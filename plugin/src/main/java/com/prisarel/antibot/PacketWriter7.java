/*
 * Writes two values, a packet id and a status, into a buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter7 {

    void writeFirst(ByteBuf buf, int packetId);

    void writeSecond(ByteBuf buf, int status);
}
