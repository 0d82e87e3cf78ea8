/*
 * Contract for packets that write themselves into a Netty buffer, with the AntiBotSettings
 * available while writing.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferSerializable extends BasePacket {
    void write(ByteBuf buf, AntiBotSettings settings);
}
