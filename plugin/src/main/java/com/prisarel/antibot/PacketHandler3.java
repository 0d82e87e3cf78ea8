/*
 * Contract that takes Netty ByteBuf packets through handlePacket, with a separate flush.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketHandler3 {

    void handlePacket(ByteBuf buf);

    void flush();

}
