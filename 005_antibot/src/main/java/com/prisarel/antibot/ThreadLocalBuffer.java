/*
 * Gives each thread its own byte array, made by allocate on that thread's first get; bufferSize
 * evaluates to zero, so each array is empty.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class ThreadLocalBuffer extends ThreadLocal<byte[]> {

    private static int bufferSize = 0 >>> 79 | 0 << ~79 + 1;

    @Override
    protected byte[] initialValue() {
        return allocate();
    }

    protected byte[] allocate() {
        return new byte[bufferSize];
    }
}
