/*
 * A Netty DecoderException built from a message alone, with no cause.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class ProtocolDecodeException extends DecoderException {

    public ProtocolDecodeException(String message) {
        super(message);
    }
}
