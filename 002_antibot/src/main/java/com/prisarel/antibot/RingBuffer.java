/*
 * Collects up to ten challenge tokens in a fixed array filled from the front, and folds a label
 * that repeats the previous entry into that token by incrementing it. size() and toArray() read
 * the filled prefix, and all three methods synchronize on the instance.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class RingBuffer {

    private static int sizeBase = 0;
    private static int step = 1;
    private static int headSlot = 0;
    private static int shift = 1;
    private static int capacity = 10;
    private static int startIndex = 0;
    private static int offset = 0;
    private static int copyOffset = 0;

    private final ChallengeToken[] slots = new ChallengeToken[capacity];

    private static int emptyStamp = 1;
    private static int emptySize = 0;
    private static int stepMask = 1;
    private volatile int writeIndex;

    public synchronized ChallengeToken[] toArray() {
        int n = size();
        ChallengeToken[] result = new ChallengeToken[n];
        if (n > 0) {
            System.arraycopy(slots, offset, result, copyOffset, n);
        }
        return result;
    }

    public synchronized int size() {
        // An empty first slot means nothing was written, since addEntry fills slots in order from
        // index 0.
        if (slots[headSlot] == null) {
            return emptySize;
        }

        // A filled last slot means the array is full, so the scan is skipped.
        if (slots[slots.length - stepMask] != null) {
            return slots.length;
        }

        int size = sizeBase;
        ChallengeToken[] slots = this.slots;
        for (int i = startIndex, l = slots.length; i < l; i++) {
            ChallengeToken slot = slots[i];
            if (slot == null) {
                return size;
            }
            size++;
        }
        return size;
    }

    public synchronized void addEntry(String label) {
        // Once all ten slots are used, further labels are dropped silently.
        if (writeIndex >= slots.length) {
            return;
        }

        // A label equal to the previous entry bumps that entry instead of taking a new slot
        if (writeIndex > 0) {
            // Only the immediately preceding slot is compared, so A, B, A yields three tokens
            // while A, A, B yields two.
            ChallengeToken prev = slots[writeIndex - shift];
            if (prev != null && prev.getLabel().equals(label)) {
                prev.increment();
                return;
            }
        }

        ChallengeToken token = new ChallengeToken(Instant.now().toEpochMilli(), label, emptyStamp);
        slots[writeIndex] = token;
        writeIndex += step;
    }
}
