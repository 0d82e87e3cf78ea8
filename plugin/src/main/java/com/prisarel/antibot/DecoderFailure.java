/*
 * Netty decoder exception that carries only the message it is given.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class DecoderFailure extends DecoderException {

    public DecoderFailure(String message) {
        super(message);
    }
}
