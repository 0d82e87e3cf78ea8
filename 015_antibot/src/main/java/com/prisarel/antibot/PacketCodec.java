/*
 * Packet contract that adds decoding from a ByteBuf with a PacketContext2 and a way to report the
 * packet's PacketType2.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketCodec extends PacketBase {

    void read(ByteBuf in, PacketContext2 context);

    PacketType2 getType();
}
