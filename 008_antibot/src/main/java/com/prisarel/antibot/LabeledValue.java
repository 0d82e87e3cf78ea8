package com.prisarel.antibot;

/**
 * Immutable pairing of a ConnectionState with a text label: both final fields are set once in the
 * constructor and read through getters.
 */
public final class LabeledValue {
    final ConnectionState value;
    final String label;

    public LabeledValue(final ConnectionState value, final String label) {
        this.value = value;
        this.label = label;
    }

    public ConnectionState getValue() {
        return this.value;
    }

    public String getLabel() {
        return this.label;
    }
}
