/*
 * Netty DecoderException subtype that carries only a message, with no cause.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class PacketDecodeException7 extends DecoderException {
    public PacketDecodeException7(String message) {
        super(message);
    }
}
