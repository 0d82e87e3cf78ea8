/*
 * Serialises a pair of strings, first then second, and reads them back in that order; the protocol
 * version is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ProfilePacket implements Packet {

    private StringPair profile;

    @Override
    public void write(ByteBuf buf, int protocol) {
        // After the no-args constructor and no read, profile is null and this throws
        // NullPointerException.
        StringCodec2.writeString(buf, profile.getFirst());
        StringCodec2.writeString(buf, profile.getSecond());
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        // Arguments are evaluated left to right, so the first string read becomes the first
        // element.
        profile = new StringPair(StringCodec2.readString(buf), StringCodec2.readString(buf));
    }
}
