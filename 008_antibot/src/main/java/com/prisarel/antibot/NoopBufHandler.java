package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * تنفيذ {@link ByteWriter} لا يفعل شيئاً (no-op).
 */
public class NoopBufHandler implements ByteWriter {
    /**
     * Leaves buf untouched: nothing is written and its indices do not move.
     */
    @Override
    public void writeFirst(ByteBuf buf, int length) {
        // لا يكتب أي بيانات.
    }
}
