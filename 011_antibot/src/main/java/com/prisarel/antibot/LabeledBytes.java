package com.prisarel.antibot;

import lombok.Getter;

/**
 * Byte payload with flags and a string label.
 */
public class LabeledBytes extends CipherText {

    /**
     * Shared instance with no bytes and no label.
     */
    static final LabeledBytes DEFAULT = new LabeledBytes(null, 0, null);

    @Getter private final String label;

    /**
     * Creates a new entry.
     *
     * @param bytes the payload bytes
     * @param flags flags passed to the superclass
     * @param label the label
     */
    public LabeledBytes(byte[] bytes, int flags, String label) {
        super(bytes, flags);
        this.label = label;
    }
}
