/*
 * A packet that carries a single string array and serializes it through ByteBufStrings. The
 * version argument is ignored, so every protocol version uses the same layout.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StringArrayField implements Packet2 {

    private String[] values;

    @Override
    public void write(ByteBuf byteBuf, int version) {
        ByteBufStrings.writeStringArray(byteBuf, values);
    }

    @Override
    public void read(ByteBuf byteBuf, int version) {
        // Replaces the current array with the one read from the buffer.
        values = ByteBufStrings.readStringArray(byteBuf);
    }

}
