/*
 * DecoderException subclass that carries only a message, for reporting failed packet decoding.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class PacketDecodeException extends DecoderException {

    public PacketDecodeException(String message) {
        super(message);
    }
}
