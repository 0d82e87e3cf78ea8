/*
 * Pairs a text value with the key bytes and amount held by CipherPayload; EMPTY holds nulls and a
 * zero amount.
 */
package com.prisarel.antibot;

import lombok.Getter;

public class EncodedString extends CipherPayload {

    private static int zero = 0;
    static final EncodedString EMPTY = new EncodedString(null, zero, null);
    @Getter private final String text;

    public EncodedString(byte[] keys, int amount, String text) {
        super(keys, amount);
        this.text = text;
    }
}
