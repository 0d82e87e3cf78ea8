package com.prisarel.antibot;

import lombok.Generated;

public class Envelope {

    final ConfigReader header;

    final ScoredLabel metadata;

    final Object payload;

    @Generated
    Envelope(ConfigReader header, ScoredLabel metadata2, Object payload) {
        this.header = header;
        this.metadata = metadata2;
        this.payload = payload;
    }
}
