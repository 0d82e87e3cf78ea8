/*
 * Gives each thread its own byte array, made by createBuffer on first get; with bufferSize 0 that
 * array is empty.
 */
package com.prisarel.antibot;

class ThreadLocalBuffer extends ThreadLocal<byte[]> {

    private static int bufferSize = 0;

    protected byte[] createBuffer() {
        return new byte[bufferSize];
    }

    @Override
    protected byte[] initialValue() {
        return this.createBuffer();
    }
}
