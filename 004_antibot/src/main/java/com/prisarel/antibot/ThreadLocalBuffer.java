package com.prisarel.antibot;

/**
 * Each thread gets its own array from createBuffer on its first get().
 */
class ThreadLocalBuffer extends ThreadLocal<byte[]> {

    private static int bufferSize = 0;

    @Override
    protected byte[] initialValue() {
        return this.createBuffer();
    }

    protected byte[] createBuffer() {
        return new byte[bufferSize];
    }
}
