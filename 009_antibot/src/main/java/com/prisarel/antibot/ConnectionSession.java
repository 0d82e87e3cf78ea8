/*
 * Holds the state of one client connection: its channel context, protocol version, name and
 * compressor, plus counters and flags that change as checks proceed. The atomic counters and flags
 * are handed out directly, so callers change them in place. The lock object is exposed for callers
 * to synchronize on. The plain fields count, index and ready have no synchronization of their own.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionSession {
    private final Object lock = new Object();
    private final ConnectionInfo handlerInfo;
    private CaptchaResult listener;
    private final AtomicBoolean pending = new AtomicBoolean();
    private final AtomicInteger attempts = new AtomicInteger();
    private final AtomicBoolean dirty = new AtomicBoolean();
    private final AtomicInteger sentCount = new AtomicInteger();
    private final PacketCompressor protocol;
    private final AtomicInteger failures = new AtomicInteger();
    private final String name;
    private final ChannelHandlerContext context;
    private final ProtocolVersion descriptor;
    private int count;
    private boolean ready;
    /**
     * Starts as INITIAL and changes only through setState.
     */
    private PacketType2 state = PacketType2.INITIAL;
    /**
     * Volatile, so a thread reading it sees enable() without taking the monitor.
     */
    private volatile boolean enabled;
    private long startTime;
    /**
     * Starts at -4. nextIndex returns the current value and then increments, so calls give -4,
     * then -3, and markReady sets it back to -4.
     */
    private int index = -4;

    public ConnectionSession(
            ConnectionInfo handlerInfo,
            ChannelHandlerContext context,
            ProtocolVersion descriptor,
            String name,
            PacketCompressor protocol) {
        this.handlerInfo = handlerInfo;
        this.context = context;
        this.descriptor = descriptor;
        this.name = name;
        this.protocol = protocol;
    }

    /**
     * Returns the result stored by setListener, which stays null until that is called.
     */
    public CaptchaResult getProtocolInfo() {
        return this.listener;
    }

    void setListener(CaptchaResult captchaResult) {
        this.listener = captchaResult;
    }

    public int getIndex() {
        return this.index;
    }

    public Object getLock() {
        return this.lock;
    }

    public AtomicBoolean getDirty() {
        return this.dirty;
    }

    /**
     * Post-increment: it returns the value from before the step.
     */
    public int nextIndex() {
        return this.index++;
    }

    public AtomicInteger getFailures() {
        return this.failures;
    }

    public void setState(PacketType2 PacketType2) {
        this.state = PacketType2;
    }

    /**
     * Stores wall-clock milliseconds; getStartTime returns zero until this is called.
     */
    public void markStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return this.startTime;
    }

    public AtomicInteger getAttempts() {
        return this.attempts;
    }

    public ChannelHandlerContext getContext() {
        return this.context;
    }

    public ProtocolVersion getDescriptor() {
        return this.descriptor;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getName() {
        return this.name;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int getCount() {
        return this.count;
    }

    public PacketCompressor getProtocol() {
        return this.protocol;
    }

    public AtomicBoolean getPending() {
        return this.pending;
    }

    public AtomicInteger getSentCount() {
        return this.sentCount;
    }

    /**
     * Synchronizes on this instance, not on the object returned by getLock.
     */
    public synchronized void enable() {
        this.enabled = true;
    }

    // Marks the session ready and restarts the index counter
    public void markReady() {
        this.ready = true;
        this.index = -4;
    }

    /**
     * Pre-increment: it returns the new count, so the first call on a fresh session returns 1.
     */
    public int addCount(){
        return ++this.count;
    }

    /**
     * Clears only attempts, failures and dirty. sentCount, pending, count, index, ready and state
     * keep their values.
     */
    public void reset() {
        this.attempts.set(0);
        this.failures.set(0);
        this.dirty.set(false);
    }

    public PacketType2 getState() {
        return state;
    }

    public ConnectionInfo getHandlerInfo() {
        return handlerInfo;
    }
}
