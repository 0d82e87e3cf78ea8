package com.prisarel.antibot;

import lombok.Generated;

public class PacketContext2 {

    final ConfigAccessor handler;
    final Object payload;
    final ServerToken encoder;

    @Generated
    PacketContext2(ConfigAccessor handler, ServerToken encoder, Object payload) {
        this.handler = handler;
        this.encoder = encoder;
        this.payload = payload;
    }
}
