/*
 * Carries an array of strings that ByteBufCodec2 reads from and writes to a Netty ByteBuf; the
 * protocol version is not used in either direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class StringArrayPacket implements Message2 {

    /**
     * Null after the no-argument constructor until read fills it.
     */
    private String[] strings;

    @Override
    public void read(ByteBuf buf, int version) {
        strings = ByteBufCodec2.readStringArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteBufCodec2.writeStringArray(buf, strings);
    }
}
