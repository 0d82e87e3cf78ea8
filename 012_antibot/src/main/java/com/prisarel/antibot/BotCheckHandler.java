/*
 * Buffers go in through accept and a CheckState comes out of produce; reset and release do nothing
 * unless overridden.
 */
package com.prisarel.antibot;

public interface BotCheckHandler {

    default void reset() {}

    default void release() {}

    void accept(BufferCodec buffer);

    CheckState produce();
}
