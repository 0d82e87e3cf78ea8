/*
 * Pairs the EncryptedText built from a byte source and an offset with a name.
 */
package com.prisarel.antibot;

public class NamedBytes extends EncryptedText {

    static final NamedBytes EMPTY;

    private static int zeroOffset = Integer.reverse(0);

    private final String name;

    public NamedBytes(byte[] source, int offset, String name) {
        super(source, offset);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    static {
        // EMPTY has a null source and a null name, and its offset is 0 because Integer.reverse(0)
        // is 0.
        EMPTY = new NamedBytes(null, zeroOffset, null);
    }
}
