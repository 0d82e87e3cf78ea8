/*
 * Pairs a ConfigPacket's buffer and offset with a string label, exposed through a Lombok getter.
 */
package com.prisarel.antibot;

import lombok.Getter;

public class LabeledBuffer extends ConfigPacket {

    @Getter
    private final String label;

    private static int defaultOffset = 0;

    /**
     * Shared instance with no buffer, offset 0 and no label.
     */
    static final LabeledBuffer EMPTY = new LabeledBuffer(null, defaultOffset, null);

    public LabeledBuffer(byte[] buffer, int offset, String label) {
        super(buffer, offset);
        this.label = label;
    }
}
