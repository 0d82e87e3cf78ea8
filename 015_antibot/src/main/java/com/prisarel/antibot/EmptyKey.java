package com.prisarel.antibot;

import lombok.Generated;

public class EmptyKey
extends EncodedPayload {

    private static int emptyIteration = Integer.reverse(0);
    static final EmptyKey EMPTY = new EmptyKey(null, EmptyKey.emptyIteration, null);
    private final String label;

    public EmptyKey(byte[] key, int iteration, String label) {
        super(key, iteration);
        this.label = label;
    }

    @Generated
    public String getLabel() {
        return this.label;
    }
}
