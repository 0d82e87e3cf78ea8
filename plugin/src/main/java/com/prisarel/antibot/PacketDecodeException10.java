package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

/**
 * Unchecked Netty decoder exception, so throwing methods need not declare it.
 */
public class PacketDecodeException10 extends DecoderException {

    /**
     * Creates an instance with the specified detail {@code message}.
     *
     * @param message The detail message
     */
    public PacketDecodeException10(String message) {
        super(message);
    }

}
