/*
 * Netty DecoderException that carries only a reason message for a failed decode.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class PacketDecodeException9 extends DecoderException {

    public PacketDecodeException9(String reason) {
        super(reason);
    }
}
