/*
 * Netty DecoderException that carries only a message, for reporting decode failures.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class PacketDecodeException5 extends DecoderException {

    public PacketDecodeException5(String message) {
        super(message);
    }

}
