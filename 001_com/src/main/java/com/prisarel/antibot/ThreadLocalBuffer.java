package com.prisarel.antibot;

class ThreadLocalBuffer
extends ThreadLocal<byte[]> {
    private static int bufferSize = 0 >>> 170 | 0 << -170 & ~0;


    @Override
    protected byte[] initialValue() {
        return this.createBuffer();
    }

    protected byte[] createBuffer() {
        return new byte[bufferSize];
    }
}
