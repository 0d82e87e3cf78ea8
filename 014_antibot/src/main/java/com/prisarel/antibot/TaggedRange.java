package com.prisarel.antibot;

import lombok.Generated;

public class TaggedRange {
    final long start;
    final long end;
    final String tag;

    @Generated
    TaggedRange(String tag, long start, long end) {
        this.tag = tag;
        this.start = start;
        this.end = end;
    }
}
