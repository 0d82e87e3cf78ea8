/*
 * Distinct DecoderException subtype with no fields or constructors beyond the default.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.DecoderException;

public class CipherDecodeException extends DecoderException {
}
