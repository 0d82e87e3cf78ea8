package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * A packet that can be read from and written to a buffer.
 */
public interface PacketCodec2 {

    /**
     * Reads the object from a buffer.
     *
     * @param buf the buffer
     * @param protocolVersion the network protocol version
     */
    void read(ByteBuf buf, int protocolVersion);

    /**
     * Writes the object into a buffer.
     *
     * @param buf the buffer
     * @param protocolVersion the network protocol version
     */
    void write(ByteBuf buf, int protocolVersion);

}
