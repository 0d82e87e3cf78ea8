/*
 * Carries one Flag over a Netty buffer as a single boolean byte; both directions ignore the
 * protocol number.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class BooleanPacket implements BufferCodec {

    private Flag state;

    @Override
    public void read(ByteBuf buf, int protocol) {
        boolean bool = buf.readBoolean();
        state = new Flag(bool);
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        // State must be set first, by the constructor or by read.
        buf.writeBoolean(state.enabled);
    }
}
