package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

/**
 * Signals an error while decoding a packet.
 */
public class PacketDecodeException4 extends DecoderException {

    /**
     * Constructs a new instance with the supplied message.
     *
     * @param msg to indicate the error.
     */
    public PacketDecodeException4(String msg) {
        // DecoderException is a RuntimeException, so callers need not declare this.
        super(msg);
    }
    
}
