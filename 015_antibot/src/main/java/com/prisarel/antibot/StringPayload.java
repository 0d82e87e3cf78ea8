package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Payload with a single string value.
 */
@NoArgsConstructor
@AllArgsConstructor
public class StringPayload implements Packet {

    /**
     * The carried string value.
     */
    @Getter
    private String value;

    /**
     * Decodes the string from the buffer.
     *
     * @param buf Buffer to read from
     * @param protocolVersion Protocol version
     */
    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        value = PacketIO.readString(buf);
    }

    /**
     * Encodes the string to the buffer.
     *
     * @param buf Buffer to write into
     * @param protocolVersion Protocol version
     */
    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketIO.writeString(buf, value);
    }
}
