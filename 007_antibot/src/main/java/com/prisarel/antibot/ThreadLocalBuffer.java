/*
 * Gives each thread its own byte array, created on that thread's first get through initialValue,
 * with a length of bufferSize.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PACKAGE)
class ThreadLocalBuffer extends ThreadLocal<byte[]> {

    private static int bufferSize = Integer.reverse(0);

    protected byte[] allocateBuffer() {
        return new byte[bufferSize];
    }

    @Override
    protected byte[] initialValue() {
        return allocateBuffer();
    }
}
