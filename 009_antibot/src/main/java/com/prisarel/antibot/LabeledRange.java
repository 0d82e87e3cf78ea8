package com.prisarel.antibot;

import lombok.Generated;

public class LabeledRange {

    final long lowBound;
    final long highBound;
    final String label;

    @Generated
    LabeledRange(String label, long lowBound, long highBound) {
        this.label = label;
        this.lowBound = lowBound;
        this.highBound = highBound;
    }
}
