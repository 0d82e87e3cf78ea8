/*
 * A Netty DecoderException subtype that carries only a message string.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class FrameDecodeException extends DecoderException {
    public FrameDecodeException(String message) {
        super(message);
    }
}
