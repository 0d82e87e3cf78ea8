/*
 * Netty DecoderException subtype that adds no fields, constructors or methods.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class AntiBotDecoderException extends DecoderException {
}
