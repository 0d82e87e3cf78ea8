/*
 * Contract for two write operations that each take a Netty buffer and an int id.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteWriter
{

    void writeFirst(ByteBuf data, int id);

    void writeSecond(ByteBuf data, int id);

}
