/*
 * Single-string packet body: write and read go through BufferCodec string helpers and ignore
 * version; the no-arg constructor leaves text null until read runs.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class StringPayload implements PacketCodec2 {

    private String text;

    @Override
    public void write(ByteBuf buf, int version) {
        BufferCodec.writeString(buf, this.text);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.text = BufferCodec.readString(buf);
    }
}
