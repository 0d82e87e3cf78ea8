/*
 * Holds up to three serializables, picks one by captcha tier, and processes every non-null one on
 * release.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VerdictCache implements IndexedEntry {

    protected final VarIntSerializable first;

    protected final VarIntSerializable second;

    protected final VarIntSerializable third;

    /**
     * The highest tier is tested first, so a part meeting both tests gets third. Any other part
     * gets first, and the result can be null.
     */
    public @Nullable VarIntSerializable select(CaptchaPart part) {
        if (part.isAtLeast(CaptchaPart.THIRD_TIER)) return third;
        if(part.isAtLeast(CaptchaPart.SECOND_TIER)) return second;
        return (first);
    }

    public void release() {
        if (first != null) {
            first.process();
        }
        if (second != null) {
            second.process();
        }
        if (third != null) {
            third.process();
        }
    }
}
