package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

/**
 * Decoder exception carrying a message.
 */
public class CryptoDecoderException extends DecoderException {

    /**
     * Message only; no cause is attached by this constructor.
     */
    public CryptoDecoderException(String message) {
        super(message);
    }
}
