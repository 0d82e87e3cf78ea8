package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class PacketSerializer {
    protected final String name;
    
    private final ChallengeTracker codec;
    
    public void encode(ByteBuf buf, CaptchaPart captchaPart) {
        this.codec.writeString(buf, captchaPart, this.name);
    }
    
    @Generated
    public PacketSerializer(String name, ChallengeTracker codec) {
        this.name = name;
        this.codec = codec;
    }
}
