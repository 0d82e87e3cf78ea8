/*
 * Packet holding one boolean: write sends the ChatMessage's enabled flag, read rebuilds a
 * ChatMessage from it, and version is ignored both ways.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class ProtectionStateCodec implements Packet {

	private ChatMessage config;

    @Override
    public void write(final ByteBuf buf, final int version) {
        // config must be set by the constructor or by a prior read.
        buf.writeBoolean(this.config.enabled);
    }

    @Override
    public void read(final ByteBuf buf, final int version) {
        final boolean enabled = buf.readBoolean();
        this.config = new ChatMessage(enabled);
    }

}
