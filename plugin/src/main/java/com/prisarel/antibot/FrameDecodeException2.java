/*
 * A Netty DecoderException subtype built from a message string alone.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class FrameDecodeException2 extends DecoderException {
    public FrameDecodeException2(String msg) {
        super(msg);
    }
}
