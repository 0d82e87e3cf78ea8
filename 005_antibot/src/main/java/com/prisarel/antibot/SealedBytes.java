/*
 * Pairs a text value with the bytes and counter held by CipherStrings; EMPTY has null bytes and
 * null text.
 */
package com.prisarel.antibot;

import lombok.Getter;

@Getter
public class SealedBytes extends CipherStrings {

    private final String text;
    static final SealedBytes EMPTY = new SealedBytes(null, (0 >>> 82 | 0 << -82), null);

    public SealedBytes(byte[] bytes, int counter, String text) {
        super(bytes, counter);
        this.text = text;
    }
}
