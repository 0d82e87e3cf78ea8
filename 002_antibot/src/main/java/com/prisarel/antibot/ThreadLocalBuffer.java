/*
 * Gives each thread its own byte array, created on that thread's first get; with bufferSize fixed
 * at 0, each array is empty.
 */
package com.prisarel.antibot;

class ThreadLocalBuffer extends ThreadLocal<byte[]> {

    private static int bufferSize = 0;
    static {
        bufferSize = 0;
    }

    /**
     * Creates a new buffer of bufferSize bytes
     */
    protected byte[] createBuffer() {
        return new byte[bufferSize];
    }

    @Override
    protected byte[] initialValue() {
        return createBuffer();
    }
}
