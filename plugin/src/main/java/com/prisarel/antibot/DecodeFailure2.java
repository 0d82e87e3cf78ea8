/*
 * Marker subtype of Netty's DecoderException that adds no state or behavior.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class DecodeFailure2 extends DecoderException {
}
