/*
 * Carries one ToggleOption on a Netty buffer as a single boolean byte, and both directions ignore
 * the protocol number.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class BooleanPacket implements PacketCodec2 {

    @Getter
    private ToggleOption state;

    @Override
    public void write(ByteBuf out, int protocol) {
        // state must already be set, either by the all-args constructor or by an earlier read,
        // because it is dereferenced here.
        out.writeBoolean(state.enabled);
    }

    @Override
    public void read(ByteBuf in, int protocol) {
        boolean v = in.readBoolean();
        // Each read replaces state with a new ToggleOption built from the byte just consumed.
        this.state = new ToggleOption(v);
    }
}
