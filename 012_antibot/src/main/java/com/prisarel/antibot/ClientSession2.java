/*
 * Holds the state of one client connection: channel, context, address, packet objects, flags and
 * counters. Flags and counts read across threads are atomics and blocked is volatile. The
 * remaining mutable fields are plain, and only block() is synchronized. Lombok builds a
 * constructor from the five final fields that have no initializer, in declaration order, and
 * getters for the annotated fields.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClientSession2 {

    @Getter private final ChannelConnection channelInfo;
    @Getter private final ChannelHandlerContext context;
    @Getter private final PacketContext settings;
    @Getter private final String address;
    @Getter private final PacketCompressor owner;
    @Getter private final AtomicBoolean closed = new AtomicBoolean();
    @Getter private final AtomicBoolean flagged = new AtomicBoolean();
    /**
     * These static ints are computed once at class load. They supply every reset value, step and
     * starting value used below. Each boolean setter turns its constant into true or false by
     * testing it against zero.
     */
    private static int verifiedDefault = 8388608 >>> 23 | 8388608 << ~23 + 1;
    private static int initialFlags = Integer.reverse(0x3FFFFFFF);
    private static int counterStep = (2 >>> 193 | 2 << -193) & ~0;
    private static int sequenceStep = Integer.reverse(0x80000000);
    @Getter private final Object lock = new Object();
    @Getter private final AtomicInteger retries = new AtomicInteger();
    @Getter private final AtomicInteger attempts = new AtomicInteger();
    @Getter private final AtomicInteger pendingCount = new AtomicInteger();
    private static int attemptsDefault = Integer.reverse(0);
    private static int pendingDefault = (0 >>> 94 | 0 << ~94 + 1) & ~0;
    private static int flaggedDefault = 0 >>> 53 | 0 << ~53 + 1;
    private static int initialCounter = Integer.reverse(1073741823);
    private static int blockedDefault = Integer.reverse(Integer.MIN_VALUE);
    @Getter private volatile boolean blocked;
    @Getter private PacketState state = PacketState.INITIAL;
    @Getter private boolean verified;
    @Getter private int counter;
    @Getter private PacketFramer listener;
    /**
     * Starts at initialCounter; markVerified later replaces it with initialFlags.
     */
    @Getter private int sequence = initialCounter;
    @Getter private long lastActivityTime;

    public void touch() {
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Resets attempts, pendingCount and flagged, but leaves retries, counter and sequence
     * untouched.
     */
    public void resetCounters() {
        this.attempts.set(attemptsDefault);
        this.pendingCount.set(pendingDefault);
        this.flagged.set(flaggedDefault != 0);
    }

    public int nextCounter() {
        // Adds counterStep and returns the new value, unlike nextSequence, which returns the old
        // one.
        return counter += counterStep;
    }

    public void markVerified() {
        this.sequence = initialFlags;
        this.verified = verifiedDefault != 0;
    }

    // Returns the current sequence number, then advances it.
    public int nextSequence() {
        int current = sequence;
        // Plain int addition wraps around on overflow.
        sequence = current + sequenceStep;
        return current;
    }

    /**
     * Locks on this object, not on the lock field.
     */
    public synchronized void block() {
        this.blocked = blockedDefault != 0;
    }

    void setListener(PacketFramer listener) {
        this.listener = listener;
    }

    public void setState(PacketState state) {
        this.state = state;
    }
}
