/*
 * Handlers receive raw packet buffers tagged with their direction and expose a PacketState.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketListener extends PacketMarker {

    void handle(ByteBuf byteBuf, ProtocolDirection side);

    PacketState getCounter();
}
