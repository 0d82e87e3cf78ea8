package com.prisarel.antibot;

public class LabeledValue {
    private static int DEFAULT_PRIORITY = Integer.reverse(-1);

    final int value;
    final String label;
    int priority = DEFAULT_PRIORITY;

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    public LabeledValue(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public int getPriority() {
        return priority;
    }
}
