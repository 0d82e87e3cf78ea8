/*
 * Holds the mutable state of one connection during a verification flow. The protocol, channel,
 * stage, label and codec are fixed when the context is built. Alongside them it keeps a current
 * PacketType, two running int cursors and a timestamp. Counters and flags are handed out as the
 * shared atomic objects themselves, so callers update them in place, and the lock object is
 * likewise handed out for callers to synchronize on. Only ready is volatile; verified, sequence,
 * offset, verificationState and lastTimestamp are plain fields with no synchronization here.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores per-session state for a player during the anti-bot handshake/verification flow.
 */
public class ConnectionContext {

    private final AtomicInteger attemptCounter = new AtomicInteger();
    private final AtomicInteger tickCounter = new AtomicInteger();
    private final AtomicInteger retryCounter = new AtomicInteger();
    private final AtomicBoolean completed = new AtomicBoolean();
    private final AtomicBoolean gated = new AtomicBoolean();
    private final Object lock = new Object();
    private final ClientConnection protocol;
    private final ChannelHandlerContext channelContext;
    private final PacketContext stage;
    private final String label;
    private final CompressionCodec context;
    private PacketType verificationState = PacketType.INITIAL;
    private HeartbeatTracker heartbeat;
    private boolean verified;
    private int sequence;
    private int offset;
    private long lastTimestamp;
    private volatile boolean ready;

    public ConnectionContext(ClientConnection protocol, ChannelHandlerContext channelContext, PacketContext stage,
                             String label, CompressionCodec context) {
        this.protocol = protocol;
        this.channelContext = channelContext;
        this.stage = stage;
        this.label = label;
        this.context = context;
        // offset starts at initialValue, which as an int is -4; applyVerificationMask later resets
        // it to the same value through defaultOffset.
        this.offset = initialValue;
    }

    public void applyVerificationMask() {
        // verifyMask is 1, so this always sets verified to true; nothing in this class sets it
        // back to false.
        this.verified = verifyMask != 0;
        this.offset = defaultOffset;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public ClientConnection getProtocol() {
        return protocol;
    }

    public ChannelHandlerContext getChannelContext() {
        return channelContext;
    }

    public PacketContext getStage() {
        return stage;
    }

    public String getLabel() {
        return label;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void markTimestamp() {
        lastTimestamp = System.currentTimeMillis();
    }

    public CompressionCodec getContext() {
        return context;
    }

    public PacketType getVerificationState() {
        return verificationState;
    }

    public void setVerificationState(PacketType verificationState) {
        this.verificationState = verificationState;
    }

    public int getSequence() {
        return sequence;
    }

    public int advanceSequence() {
        // Adds increment (1) and returns the new value, so the first call on a fresh context
        // returns 1; the += is a plain read-modify-write, not atomic.
        return sequence += increment;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Returns the offset as it was before advancing it by stride, so successive calls on a fresh
     * context yield -4, -3, -2 and so on.
     */
    public int nextOffset() {
        int current = offset;
        offset += stride;
        return current;
    }

    public AtomicInteger getAttemptCounter() {
        return attemptCounter;
    }

    public AtomicInteger getTickCounter() {
        return tickCounter;
    }

    public AtomicInteger getRetryCounter() {
        return retryCounter;
    }

    public AtomicBoolean getCompleted() {
        return completed;
    }

    public AtomicBoolean getGated() {
        return gated;
    }

    public Object getLock() {
        return lock;
    }

    public HeartbeatTracker getHeartbeat() {
        return heartbeat;
    }

    /**
     * Sets the tick and retry counters back to 0 and clears gated; attemptCounter, completed,
     * sequence and offset are left unchanged.
     */
    public void reset() {
        tickCounter.set(initialSequence);
        retryCounter.set(initialCount);
        gated.set(initialFlag != 0);
    }

    /**
     * activeFlag is 1, so ready always becomes true. The method synchronizes on this instance, not
     * on the lock object handed out by getLock.
     */
    public synchronized void refreshReady() {
        ready = activeFlag != 0;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Package-private; heartbeat stays null until this is called, so getHeartbeat can return null
     * before then.
     */
    void setHeartbeat(HeartbeatTracker heartbeat) {
        this.heartbeat = heartbeat;
    }

    private static final int stride = 0x1;
    private static final int activeFlag = 0x1;
    private static final int increment = 0x1;
    private static final int initialSequence = 0x000000;
    private static final int verifyMask = 0x1;
    private static final int initialCount = 0x0;
    private static final int initialFlag = 0x0;
    private static final int initialValue = 0xfffffffc;
    private static final int defaultOffset = 0xfffffffc;
}
