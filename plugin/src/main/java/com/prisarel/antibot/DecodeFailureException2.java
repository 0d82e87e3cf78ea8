/*
 * A Netty DecoderException subclass with no message and no cause.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class DecodeFailureException2 extends DecoderException {
    public DecodeFailureException2() {
    }
}
