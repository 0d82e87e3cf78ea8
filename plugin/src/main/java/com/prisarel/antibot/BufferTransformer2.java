/*
 * A one-method contract that receives an origin ByteBuf and a clone buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferTransformer2 {

    void transform(ByteBuf origin, ByteBuf cloneBuffer);
}
