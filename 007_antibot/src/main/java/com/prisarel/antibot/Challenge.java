package com.prisarel.antibot;

import lombok.Generated;

public class Challenge {
    @Generated
    public long getTimestamp() {
        return this.timestamp;
    }
    
    private final long timestamp;
    
    @Generated
    public String getName() {
        return this.name;
    }
    
    private final String name;
    
    @Generated
    public Challenge(long timestamp, String name) {
        this.timestamp = timestamp;
        this.name = name;
    }
}
