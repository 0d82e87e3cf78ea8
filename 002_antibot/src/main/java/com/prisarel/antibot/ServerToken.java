package com.prisarel.antibot;

import lombok.Generated;

public class ServerToken {

    int slot = ServerToken.defaultSlot;
    private static int defaultSlot = (-1 >>> 172 | -1 << -172) & ~0;
    final int count;
    final String text;

    public int getCount() {
        return count;
    }

    @Generated
    public ServerToken(String text, int count) {
        this.text = text;
        this.count = count;
    }

    public int getSlot() {
        return slot;
    }

    public String getText() {
        return text;
    }
}
