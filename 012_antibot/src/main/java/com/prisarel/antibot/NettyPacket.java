/*
 * Pairs a payload key with a ChatWriter, and on writeTo passes the buffer, direction and key to
 * it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class NettyPacket {

    protected final String payloadKey;
    private final ChatWriter codec;

    public void writeTo(ByteBuf buf,  ProtocolDirection direction) {
        this.codec.writeMessage(buf,  direction,  this.payloadKey);
    }
}
