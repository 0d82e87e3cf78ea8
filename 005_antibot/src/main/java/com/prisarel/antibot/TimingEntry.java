package com.prisarel.antibot;

import lombok.Generated;

public class TimingEntry {

    @Generated
    TimingEntry(String message, long startTime, long endTime) {
        this.message = message;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    final String message;
    final long startTime;
    final long endTime;

}
