package com.prisarel.antibot;

import lombok.Generated;

public class IndexedHolder {
    @Generated
    public IndexedHolder(AntiBotSettings owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    final int index;
    final AntiBotSettings owner;
}
