/*
 * Carries one string as a Message2 packet, using ByteBufCodec2's string encoding both ways; the
 * limit argument is not used.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketString implements Message2 {

    private String key;

    public PacketString(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void read(ByteBuf buf, int limit) {
        key = ByteBufCodec2.readString(buf);
    }

    /**
     * The key stays null until read fills it.
     */
    public PacketString() {
    }

    @Override
    public void write(ByteBuf buf, int limit) {
        ByteBufCodec2.writeString(buf, key);
    }
}
