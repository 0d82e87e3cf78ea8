/*
 * Pairs a string with the PlatformSettings that knows how to write it, so a packet can write its
 * text without knowing the platform.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPayload {

    protected final String value;
    private final PlatformSettings writer;

    public void write(ByteBuf buf, EncodeContext context) {
        // Writing uses the platform's writeHeader, not writeBody, and adds no length prefix of its
        // own.
        this.writer.writeHeader(buf, context, this.value);
    }

    public StringPayload(String string, PlatformSettings writer) {
        this.value = string;
        this.writer = writer;
    }
}
