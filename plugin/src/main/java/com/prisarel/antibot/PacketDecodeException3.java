/*
 * A Netty DecoderException subtype carrying only a message.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class PacketDecodeException3 extends DecoderException {

    public PacketDecodeException3(String s) {
        super(s);
    }
}
