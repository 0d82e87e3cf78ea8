/*
 * A Netty DecoderException that carries only a message.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class ProtocolDecodeException3 extends DecoderException {

    public ProtocolDecodeException3(String message) {
        super(message);
    }
}
