/*
 * Holds a text and its codec, and writes the text through the codec's header writer, not the body
 * writer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class NamedWriter {

    protected final String name;
    private final MessageCodec codec;

    public void writeTo(ByteBuf out, ProtocolVersion version) {
        codec.writeHeader(out, version, name);
    }
}
