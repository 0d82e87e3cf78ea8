/*
 * A Netty DecoderException subtype that adds no fields, constructors or behavior.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class VarIntDecodeException extends DecoderException {
}
