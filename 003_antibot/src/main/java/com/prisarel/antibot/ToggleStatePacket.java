/*
 * Carries one ToggleState as a single boolean byte and ignores the protocol number in both
 * directions.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class ToggleStatePacket implements Packet {

    @Getter
    private ToggleState state;

    @Override
    public void read(ByteBuf buf, int protocol) {
        boolean enabled = buf.readBoolean();
        // Each read replaces state with a new ToggleState, and write needs state set by the
        // constructor or a prior read.
        state = new ToggleState(enabled);
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        buf.writeBoolean(state.enabled);
    }
}
