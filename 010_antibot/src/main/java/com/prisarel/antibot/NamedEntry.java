package com.prisarel.antibot;

import lombok.Generated;

public class NamedEntry
extends StringDecoder {
    private static int defaultFlags = 0 >>> 161 | 0 << -161;
    private final String displayName;
    static final NamedEntry EMPTY = new NamedEntry(null, defaultFlags, null);

    @Generated
    public String getDisplayName() {
        return this.displayName;
    }

    public NamedEntry(byte[] byArray, int n, String string) {
        super(byArray, n);
        this.displayName = string;
    }
}
