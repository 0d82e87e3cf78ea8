package com.prisarel.antibot;

import lombok.Generated;

public class Key2 {

    final int slot;
    int offset;
    final String name;

    @Generated
    public Key2(String name, int slot) {
        super();
        this.offset = DEFAULT_OFFSET;
        this.name = name;
        this.slot = slot;
    }

    public int getSlot() {
        return this.slot;
    }

    public String getName() {
        return this.name;
    }

    public int getOffset() {
        return this.offset;
    }

    private static int DEFAULT_OFFSET = -1 >>> 16 | -1 << -16;

}
