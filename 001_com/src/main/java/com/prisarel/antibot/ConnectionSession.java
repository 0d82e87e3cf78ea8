/*
 * Holds the per-connection state for one Netty channel: the handle, context, encoding context,
 * name and config passed to the constructor, plus counters, flags, a sequence, a position and a
 * packet state. Counters and flags are exposed as the atomic objects themselves, so callers update
 * them in place rather than through setters. The reset methods take their starting values from the
 * static fields at the bottom, and the lock object gives callers one shared monitor per session.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionSession {

    private final ConnectionHandle checker;
    private final ChannelHandlerContext context;
    private final String sessionName;
    private final UnknownTag config;

    private final EncodingContext protocol;
    /**
     * These atomics are handed out by reference through their getters, and callers change them
     * directly, so their type is part of every caller's contract.
     */
    private final AtomicInteger attempts = new AtomicInteger();
    private final AtomicInteger count = new AtomicInteger();
    private final AtomicInteger counter = new AtomicInteger();
    private final AtomicBoolean secured = new AtomicBoolean();
    private final AtomicBoolean flagged = new AtomicBoolean();
    private final Object lock = new Object();

    /**
     * Starts at baseSequence until enable() moves it to startSequence; it is a plain int, so
     * nextSequence() is not atomic across threads.
     */
    private int sequence = baseSequence;
    private int position;
    private boolean enabled;
    /**
     * Volatile so that isReady() on another thread sees the value written by the synchronized
     * markReady().
     */
    private volatile boolean ready;
    private PacketType state = PacketType.INITIAL;

    private PrefixedFrame verifier;
    private long lastSeenTime;

    public void enable() {
        // Any nonzero static value turns the flag on, and zero leaves it off.
        enabled = enabledByDefault != 0;
        sequence = startSequence;
    }

    public void resetCounters() {
        count.set(initialCount);
        counter.set(initialLimit);
        secured.set(secureByDefault != 0);
    }

    public synchronized void markReady() {
        ready = readyByDefault != 0;
    }

    // Returns the current sequence value, then advances it.
    public int nextSequence() {
        // The caller gets the old value, and the next call sees it plus sequenceStep.
        int next = sequence;
        sequence += sequenceStep;
        return next;
    }

    public int incrementPosition() {
        // Unlike nextSequence(), the returned value already includes the step.
        return position += increment;
    }

    public AtomicInteger getCount() {
        return count;
    }

    public AtomicInteger getCounter() {
        return counter;
    }

    public AtomicBoolean getSecured() {
        return secured;
    }

    public void updateLastSeen() {
        // Wall-clock milliseconds, so a system clock change shifts what getLastSeenTime() reports.
        lastSeenTime = System.currentTimeMillis();
    }

    public PacketType getState() {
        return state;
    }

    public void setState(PacketType state) {
        this.state = state;
    }

    public ConnectionHandle getChecker() {
        return checker;
    }

    public ChannelHandlerContext getContext() {
        return context;
    }

    public Object getLock() {
        return lock;
    }

    public AtomicInteger getAttempts() {
        return attempts;
    }

    public AtomicBoolean getFlagged() {
        return flagged;
    }

    public String getSessionName() {
        return sessionName;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public EncodingContext getProtocol() {
        return protocol;
    }

    public PrefixedFrame getVerifier() {
        return verifier;
    }

    public int getSequence() {
        return sequence;
    }

    public UnknownTag getConfig() {
        return config;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ConnectionSession(ConnectionHandle checker, ChannelHandlerContext context, EncodingContext protocol, String sessionName, UnknownTag config) {
        this.checker = checker;
        this.context = context;
        this.protocol = protocol;
        this.sessionName = sessionName;
        this.config = config;
    }

    void setVerifier(PrefixedFrame verifier) {
        this.verifier = verifier;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Defaults read by enable(), resetCounters(), markReady(), nextSequence() and
     * incrementPosition(); they are static and non-final, so changing one affects every session.
     */
    private static int secureByDefault = Integer.reverse(0);
    private static int readyByDefault = Integer.reverse(Integer.MIN_VALUE);
    private static int enabledByDefault = Integer.reverse(Integer.MIN_VALUE);
    private static int sequenceStep = (262144 >>> 18 | 262144 << -18) & ~0;
    private static int startSequence = Integer.reverse(1073741823);
    private static int increment = (524288 >>> 115 | 524288 << -115) & ~0;
    private static int initialCount = (0 >>> 222 | 0 << -222) & ~0;
    private static int initialLimit = 0 >>> 110 | 0 << ~110 + 1;
    private static int baseSequence = (-49153 >>> 206 | -49153 << -206) & ~0;
}
