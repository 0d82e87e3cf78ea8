package com.prisarel.antibot;

import lombok.Generated;

public class TextEntry extends EncryptedStrings {
    private static int offset = 0 >>> 16 | 0 << ~16 + 1;
    private final String text;

    public TextEntry(byte[] data, int encryptHash, String text) {
        super(data, encryptHash);
        this.text = text;
    }

    static final TextEntry EMPTY = new TextEntry(null, offset, null);

    @Generated
    public String getText() {
        return this.text;
    }
}
