/*
 * Holds the state of one player connection: the handler and Netty channel context it came from,
 * the player name, a host buffer type and a codec, plus counters, flags and a lifecycle state. The
 * atomic fields (login flag, enabled, attempts, retries, sequence) can be changed from any thread.
 * packetId and counter are plain ints that nextPacketId and incrementCounter advance with no
 * locking, so callers should keep those two on one thread. Lombok's class-level @Getter gives each
 * instance field a getter.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

@Getter
public class ConnectionSession {
    private static final int counterStep = 0x40000000 >>> 0x9e | 0x40000000 << -0x9e;
    private static final int verifiedDefault = Integer.reverse(0x80000000);
    private static final int idStep = Integer.reverse(0x80000000);
    private static final int activeDefault = 0x800000 >>> 0xd7 | 0x800000 << ~0xd7 + 1;
    private static final int initialRetries = Integer.reverse(0x0);
    private final AtomicBoolean loginFlag;
    private final AtomicInteger sequence;
    private static final int packetCounter = Integer.reverse(0x3fffffff);
    private final Object lock;
    private final ConnectionHandler2 context;
    private final PacketBufferType host;
    private final AtomicBoolean enabled;
    private final CompressionCodec listener;
    private final AtomicInteger retries;
    private static final int initialPacketId = 0xe7ffffff >>> 0x3b | 0xe7ffffff << -0x3b;
    private static final int enabledDefault = 0x0 >>> 0x9f | 0x0 << ~0x9f + 1 & ~0x0;
    private static final int initialCounter = 0x0 >>> 0xb3 | 0x0 << -0xb3 & ~0x0;
    private final AtomicInteger attempts;
    private final String playerName;
    private final ChannelHandlerContext channelContext;
    private ByteBufComposer pipeline;
    private boolean active;
    private long connectTime;
    private ConnectionState state;
    private int packetId;
    private volatile boolean verified;
    private int counter;

    /**
     * state starts at INITIAL and packetId at initialPacketId, and every atomic starts at false or
     * zero; active, verified, counter, connectTime and pipeline keep Java defaults until activate,
     * markVerified, incrementCounter, touch or setPipeline sets them.
     */
    public ConnectionSession(final ConnectionHandler2 context, final ChannelHandlerContext channelContext, final PacketBufferType host, final String playerName, final CompressionCodec listener) {
        this.lock = new Object();
        this.loginFlag = new AtomicBoolean();
        this.enabled = new AtomicBoolean();
        this.attempts = new AtomicInteger();
        this.retries = new AtomicInteger();
        this.sequence = new AtomicInteger();
        this.state = ConnectionState.INITIAL;
        this.packetId = initialPacketId;
        this.context = context;
        this.channelContext = channelContext;
        this.host = host;
        this.playerName = playerName;
        this.listener = listener;
    }

    public void setState(final ConnectionState state) {
        this.state = state;
    }

    /**
     * Only retries, sequence and enabled are reset; attempts, loginFlag, counter and packetId keep
     * their values.
     */
    public void reset() {
        this.retries.set(initialRetries);
        this.sequence.set(initialCounter);
        this.enabled.set(enabledDefault != 0);
    }

    /**
     * Returns the current id and then advances packetId by idStep, so the first call gives
     * initialPacketId, or packetCounter once activate has run.
     */
    public int nextPacketId() {
        final int id = this.packetId;
        this.packetId += idStep;
        return id;
    }

    /**
     * Adds counterStep and returns the new total; the int wraps silently on overflow.
     */
    public int incrementCounter() {
        return this.counter += counterStep;
    }

    /**
     * Stores wall-clock milliseconds, so the value can jump if the system clock is changed.
     */
    public void touch() {
        this.connectTime = System.currentTimeMillis();
    }

    /**
     * Besides setting active, this restarts the id sequence from packetCounter, discarding any ids
     * issued before.
     */
    public void activate() {
        this.active = (activeDefault != 0);
        this.packetId = packetCounter;
    }

    /**
     * verified is volatile, so readers see this write without taking the monitor that this method
     * holds.
     */
    public synchronized void markVerified() {
        this.verified = (verifiedDefault != 0);
    }

    void setPipeline(final ByteBufComposer pipeline) {
        this.pipeline = pipeline;
    }
}
