/*
 * Declares an encodeFrame and decodeFrame pair, each taking a ByteBuf and a frame length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface FrameCodec {

    void encodeFrame(ByteBuf buf, int frameLength);

    void decodeFrame(ByteBuf buf, int frameLength);
}
