package com.prisarel.antibot;

import lombok.Generated;

class ThreadLocalBuffer extends ThreadLocal<byte[]> {
    private static int size = Integer.reverse(0);

    protected byte[] createBuffer() {
        return new byte[this.size];
    }

    @Override
    protected byte[] initialValue() {
        return this.createBuffer();
    }

    @Generated
    ThreadLocalBuffer() {
    }
}
