/*
 * Gives each thread its own byte array, made on that thread's first get() through createBuffer,
 * with its length taken from the static size field, which starts at zero.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PACKAGE)
class ThreadLocalBuffer extends ThreadLocal<byte[]> {

    private static int size = Integer.reverse(0);

    @Override
    protected byte[] initialValue() {
        return createBuffer();
    }

    protected byte[] createBuffer() {
        return new byte[size];
    }

}
