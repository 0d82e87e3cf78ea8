/*
 * Carries one packet made of an id, a channel name and an optional payload.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class PacketData implements BufferCodec {

    private int packetId;
    private String channel;
    private @Nullable String payload;

    @Override
    public void decode4(ByteBuf buf, int protocolVersion) {
        packetId = PacketIO.readInt(buf);
        channel = PacketIO.readString(buf);
        payload = PacketIO.readString(buf);
    }

    @Override
    public void encode(ByteBuf buf, int protocolVersion) {
        PacketIO.writeInt(buf, packetId);
        PacketIO.writeString(buf, channel);
        PacketIO.writeString(buf, payload);
    }
}
