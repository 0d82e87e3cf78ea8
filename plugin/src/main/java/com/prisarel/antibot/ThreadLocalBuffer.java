/*
 * Gives each thread its own byte array, created on that thread's first get with the length
 * bufferSize has at that moment.
 */
package com.prisarel.antibot;

class ThreadLocalBuffer extends ThreadLocal<byte[]> {

    /**
     * While 0, each new buffer is empty; a later change affects only threads that have not yet
     * created theirs.
     */
    static int bufferSize = 0;

    protected byte[] createBuffer() {
        return new byte[bufferSize];
    }

    @Override
    protected byte[] initialValue() {
        return createBuffer();
    }
}
