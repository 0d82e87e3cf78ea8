package com.prisarel.antibot;

import lombok.Getter;

@Getter
public final class LabeledResult {

    private final String label;
    private final OutcomeKind result;

    /**
     * Takes the result first, then the label.
     */
    public LabeledResult(OutcomeKind result, String label) {
        this.result = result;
        this.label = label;
    }

}
