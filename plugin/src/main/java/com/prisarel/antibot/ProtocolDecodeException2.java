/*
 * A Netty DecoderException that carries only a text message describing a decode failure.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class ProtocolDecodeException2 extends DecoderException {
    public ProtocolDecodeException2(String message) {
        super(message);
    }
}
