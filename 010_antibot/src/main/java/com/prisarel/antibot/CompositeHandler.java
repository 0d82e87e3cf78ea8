/*
 * Holds up to three optional serializable parts: release writes each present one in fixed order,
 * and select picks one of them from direction flags.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CompositeHandler implements ChallengeResult {

    protected final BufferSerializable primary;
    protected final BufferSerializable secondary;
    protected final BufferSerializable tertiary;

    public void release() {
        if (primary != null) {
            primary.writeTo();
        }

        if (secondary != null) {
            secondary.writeTo();
        }

        if (tertiary != null) {
            tertiary.writeTo();
        }
    }

    /**
     * Tertiary wins over secondary, and secondary over primary, when several flags are set; the
     * result is null if the chosen field was built as null.
     */
    public @Nullable BufferSerializable select(DirectionFlags flags) {
        if (flags.has(DirectionFlags.TERTIARY)) {
            return tertiary;
        } else if (flags.has(DirectionFlags.SECONDARY)) {
            return secondary;
        } else {
            return primary;
        }
    }
}
