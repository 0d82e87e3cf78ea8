/*
 * Holds the state of one client connection: its channel context, sender, codec, config and remote
 * address, plus counters and flags used while checking it. The counters that need atomic updates
 * are exposed as the atomic objects themselves, so callers change them in place. Sequence, nonce
 * and ready are plain fields changed by small helper methods.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientSession {

    private final String remoteAddress;

    private final LoadMode config;
    private final DeflateCodec tracker;
    private final ChannelHandlerContext context;
    private final ConnectionHandle sender;

    private final AtomicBoolean verified = new AtomicBoolean();
    private final AtomicBoolean timedOut = new AtomicBoolean();
    /**
     * The attempts counter is never reset by resetCounters and only changes through the returned
     * AtomicInteger.
     */
    private final AtomicInteger attempts = new AtomicInteger();
    private final AtomicInteger pendingCount = new AtomicInteger();
    private final AtomicInteger retries = new AtomicInteger();
    private final Object lock = new Object();

    /**
     * The state starts as PacketType.DEFAULT and changes only through setState.
     */
    private PacketType state = PacketType.DEFAULT;
    private volatile boolean active;
    private int sequence;
    private boolean ready;

    private PrefixedBuffer handler;

    /**
     * This stays 0 until touch is first called.
     */
    private long lastActivity;
    /**
     * The nonce starts at -4 and reset sets it back to -4.
     */
    private int nonce = -4;

    /**
     * Returns the current nonce, then increments it: a fresh session gets -4, then -3, then -2.
     */
    public int nextNonce() {
        int current = nonce;
        nonce = current + 1;
        return current;
    }

    public void touch() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Increments before returning, so the first call on a new session returns 1.
     */
    public int advanceSequence() {
        sequence += 1;
        return sequence;
    }

    /**
     * Marks the session ready and restarts the nonce at -4, but leaves the sequence as it is.
     */
    public void reset() {
        ready = true;
        nonce = -4;
    }

    /**
     * Clears pendingCount, retries and verified, but leaves attempts and timedOut unchanged.
     */
    public void resetCounters() {
        pendingCount.set(0);
        retries.set(0);
        verified.set(false);
    }

    /**
     * Active is volatile, so isActive reads it without taking this monitor.
     */
    public synchronized void activate() {
        active = true;
    }

    public LoadMode getConfig() {
        return config;
    }

    void setHandler(PrefixedBuffer handler) {
        this.handler = handler;
    }

    public ConnectionHandle getSender() {
        return sender;
    }

    public Object getLock() {
        return lock;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public AtomicInteger getRetries() {
        return retries;
    }

    public PacketType getState() {
        return state;
    }

    public void setState(PacketType state) {
        this.state = state;
    }

    public AtomicInteger getPendingCount() {
        return pendingCount;
    }

    public AtomicBoolean getVerified() {
        return verified;
    }

    public int getNonce() {
        return nonce;
    }

    public PrefixedBuffer getHandler() {
        return handler;
    }

    public ChannelHandlerContext getContext() {
        return context;
    }

    public DeflateCodec getTracker() {
        return tracker;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isActive() {
        return active;
    }

    public AtomicInteger getAttempts() {
        return attempts;
    }

    public boolean isReady() {
        return ready;
    }

    public AtomicBoolean getTimedOut() {
        return timedOut;
    }

    public ClientSession(ConnectionHandle sender, ChannelHandlerContext context, LoadMode config,
                         String remoteAddress, DeflateCodec tracker) {
        this.sender = sender;
        this.context = context;
        this.config = config;
        this.remoteAddress = remoteAddress;
        this.tracker = tracker;
    }

    public long getLastActivity() {
        return lastActivity;
    }
}
