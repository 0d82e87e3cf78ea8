/*
 * A packet field holding one string, which is read from and written to a Netty buffer through
 * ByteBufStrings.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class ByteBufStringField implements PacketField {
    @Getter
    private String encodedSize;

    @Override
    public void read(ByteBuf buf, int i) {
        // The int argument is unused; this replaces the stored string with the one decoded at the
        // buffer's reader position.
        encodedSize = ByteBufStrings.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int i) {
         ByteBufStrings.writeString(buf, encodedSize);
    }
}
