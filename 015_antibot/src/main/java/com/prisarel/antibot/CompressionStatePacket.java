/*
 * Carries one compression on/off flag: read wraps the next boolean byte in a new Flag, and write
 * sends that Flag's enabled value back.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class CompressionStatePacket implements PacketCodec3 {

    @Getter
    private Flag state;

    @Override
    public void read(ByteBuf buf, int id) {
        boolean state = buf.readBoolean();
        this.state = new Flag(state);
    }

    @Override
    public void write(ByteBuf buf, int id) {
        buf.writeBoolean(this.state.enabled);
    }
}
