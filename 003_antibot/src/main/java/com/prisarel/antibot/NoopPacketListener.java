/*
 * Serializes nothing: write leaves the buffer untouched for every protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoopPacketListener implements BufferSerializable {

    @Override
    public void write(ByteBuf buf, ProtocolVersion protocolVersion) {
      // noop
    }

}
