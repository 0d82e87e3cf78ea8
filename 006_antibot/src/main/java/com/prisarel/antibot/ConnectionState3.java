/*
 * Holds the per-connection state for one channel: the codec, Netty context, owning CaptchaPart,
 * name and PacketCompressor passed in at construction, plus mutable counters and flags. The hits,
 * attempts and errors counters and the enabled and connected flags are atomics handed out by
 * getters, so callers update them in place. Score, counter, state, listener and lastActiveTime are
 * plain fields that this class never guards, and a lock object is exposed for callers to
 * coordinate on. Static defaults set once in the static initializer feed the constructor, reset,
 * resetCounters and activate.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionState3 {
    private final CaptchaPart server;
    private final AtomicBoolean enabled;
    private final AtomicBoolean connected;
    private static int initialHits;
    private int counter;
    private static int initialFlag;
    private boolean initialEnabled;
    private static int initialCounter;
    /**
     * Reversing MIN_VALUE moves its single top bit to bit 0, so step is 1 and nextSequence counts
     * up by one.
     */
    private static int step = Integer.reverse(Integer.MIN_VALUE);
    private final ChannelHandlerContext context;
    private final String name;
    private static int increment;
    private final AtomicInteger hits;
    private final NettyConnection codec;
    private final AtomicInteger attempts;
    private static int activeDefault;
    private final PacketCompressor limiter;
    private int score;
    private static int initialAttempts;
    private final Object lock = new Object();
    private Section state;
    private volatile boolean active;
    private long lastActiveTime;
    private final AtomicInteger errors;
    private CaptchaResult listener;
    private static int initialValue;
    /**
     * 37 is masked to 5 bits, so this rotates 32 right by 5 and gives 1, which makes reset set
     * initialEnabled to true.
     */
    private static int defaultEnabled = 32 >>> 37 | 32 << -37;

    // Returns the current counter value and then advances it by one step.
    public int nextSequence() {
        // Worked example: a new instance starts at -4 (initialCounter), so the first call returns
        // -4 and leaves -3, the next returns -3, and so on.
        int counter = this.counter;
        this.counter = counter + step;
        return counter;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public AtomicInteger getAttempts() {
        return attempts;
    }

    public Section getState() {
        return state;
    }

    public int incrementScore() {
        // Increment is 1, so each call adds one to a score that starts at 0 and returns the new
        // total, for example 1 on the first call.
        return score += increment;
    }

    public AtomicBoolean getEnabled() {
        return enabled;
    }

    public void touch() {
        lastActiveTime = System.currentTimeMillis();
    }

    public Object getLock() {
        return lock;
    }

    public int getCounter() {
        return counter;
    }

    public int getScore() {
        return score;
    }

    public void setState(Section state) {
        this.state = state;
    }

    public boolean isActive() {
        return active;
    }

    public void reset() {
        // Only initialEnabled and counter change here; score, state, the atomics and the activity
        // fields keep their values.
        initialEnabled = defaultEnabled != 0;
        // InitialValue is -4, the same start value the constructor uses, so the sequence restarts
        // as for a new instance.
        counter = initialValue;
    }

    public NettyConnection getCodec() {
        return codec;
    }

    public CaptchaResult getListener() {
        return listener;
    }

    public synchronized void activate() {
        // ActiveDefault is 1 and is assigned only in the static initializer, so this always sets
        // active to true; the field is volatile, so isActive sees the write from any thread.
        active = activeDefault != 0;
    }

    public boolean isInitialEnabled() {
        return initialEnabled;
    }

    public AtomicInteger getHits() {
        return hits;
    }

    public ConnectionState3(NettyConnection codec, ChannelHandlerContext context, CaptchaPart server, String name, PacketCompressor limiter) {
        this.connected = new AtomicBoolean();
        this.enabled = new AtomicBoolean();
        this.errors = new AtomicInteger();
        this.hits = new AtomicInteger();
        this.attempts = new AtomicInteger();
        // A new connection starts in Section.DEFAULT until setState changes it.
        this.state = Section.DEFAULT;
        // InitialCounter rotates -385 right by 7 bits, which gives -4.
        this.counter = initialCounter;
        this.codec = codec;
        this.context = context;
        this.server = server;
        this.name = name;
        this.limiter = limiter;
    }

    public PacketCompressor getLimiter() {
        return limiter;
    }

    void setListener(CaptchaResult listener) {
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public AtomicBoolean getConnected() {
        return connected;
    }

    public void resetCounters() {
        // InitialHits, initialAttempts and initialFlag are all 0, so this zeroes hits and attempts
        // and clears enabled; errors and connected are left untouched.
        hits.set(initialHits);
        attempts.set(initialAttempts);
        enabled.set(initialFlag != 0);
    }

    public ChannelHandlerContext getContext() {
        return context;
    }

    public AtomicInteger getErrors() {
        return errors;
    }

    public CaptchaPart getOwner() {
        return server;
    }

    static {
        // Reversing 0x3FFFFFFF gives 0xFFFFFFFC, which is -4 and matches initialCounter.
        initialValue = Integer.reverse(1073741823);
        activeDefault = 8 >>> 3 | 8 << -3;
        increment = 2048 >>> 75 | 2048 << ~75 + 1;
        initialHits = (0 >>> 34 | 0 << -34) & ~0;
        initialAttempts = Integer.reverse(0);
        initialFlag = Integer.reverse(0);
        initialCounter = (-385 >>> 199 | -385 << -199) & ~0;
    }
}
