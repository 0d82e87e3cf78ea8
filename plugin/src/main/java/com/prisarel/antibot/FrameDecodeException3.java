package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

/**
 * استثناء يُرمى عند فشل فك الترميز.
 */
public class FrameDecodeException3 extends DecoderException {

    /**
     * Only a message is passed, so no cause is attached.
     */
    public FrameDecodeException3(String message) {
        super(message);
    }
}
