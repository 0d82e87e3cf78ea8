/*
 * Gives each thread its own byte array, created lazily on that thread's first get() through
 * allocateBuffer and sized by one static length shared by all threads.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Package-private constructor, so only code in this package can create instances.
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
class ByteBufferThreadLocal extends ThreadLocal<byte[]> {
    private static int bufferSize;
    static {
        bufferSize = Integer.reverseBytes(0);
    }
    protected byte[] allocateBuffer() {
        return new byte[bufferSize];
    }
    @Override
    protected byte[] initialValue() {
        return allocateBuffer();
    }
}
