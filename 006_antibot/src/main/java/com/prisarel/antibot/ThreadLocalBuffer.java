package com.prisarel.antibot;

class ThreadLocalBuffer extends ThreadLocal<byte[]> {
    /**
     * Evaluates to 0, so each thread's first get() creates and keeps an empty array.
     */
    private static int size = (0 >>> 241 | 0 << ~241 +1) & ~0;
    
    protected byte[] allocate() {
        return new byte[size];
    }
    
    @Override
    protected byte[] initialValue() {
        return this.allocate();
    }
}
