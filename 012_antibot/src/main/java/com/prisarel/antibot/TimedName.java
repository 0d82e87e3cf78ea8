package com.prisarel.antibot;

import lombok.Generated;
import lombok.Getter;

@Getter
public class TimedName {

    private final String name;
    private final long timestamp;

    @Generated
    public TimedName(long timestamp, String name) {
        this.timestamp = timestamp;
        this.name = name;
    }
}
