/*
 * Holds the mutable state of one client connection: its name, wrapped ClientConnection, Netty
 * context, packet type and codec, plus counters, flags and a protocol state. Atomic counters and
 * flags are handed out as live objects, so callers change this instance directly. There are two
 * separate cursors: sequence, moved by nextSequence and resetSequence, and offset, moved by
 * advance and read by getSequence.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientConnection2 {

    /**
     * Exposed through getLock so callers can synchronize on one shared monitor per connection; no
     * method here locks on it.
     */
    private final Object lock = new Object();
    private final String name;
    private final ClientConnection connection;
    private final ChannelHandlerContext context;
    private final PacketType packetType;
    private final CompressionCodec codec;
    private final AtomicInteger errorCount = new AtomicInteger();

    private static int resetCount = Integer.reverse(0);
    private static int initialCount = 0 >>> 89 | 0 << -89;
    private final AtomicInteger count = new AtomicInteger();
    private final AtomicInteger retry = new AtomicInteger();

    private final AtomicBoolean finished = new AtomicBoolean();
    private final AtomicBoolean enabled = new AtomicBoolean();
    private static int enabledFlag = 0 >>> 179 | 0 << 179;
    private static int startedFlag = 4096 >>> 44 | 4096 << -44;
    private static int readyFlag = 1024 >>> 170 | 1024 << -170;
    private static int step = 131072 >>> 81 | 131072 << 81;
    private static int baseSequence = -193 >>> 38 | -193 << ~38 + 1;
    private static int initialSequence = Integer.reverse(1073741823);
    private volatile boolean started;
    private boolean ready;
    private int sequence;
    private int offset;
    private ProtocolState state;
    private long lastSeen;
    private static int stride = 2 >>> 161 | 2 << -161;
    private BufferPair handler;

    public String getName() {
        return this.name;
    }

    public void markSeen() {
        lastSeen = System.currentTimeMillis();
    }

    public AtomicBoolean getEnabled() {
        return this.enabled;
    }

    public Object getLock() {
        return this.lock;
    }

    /**
     * Adds step to offset first and returns the new value, so the first call returns step above
     * the starting offset of zero.
     */
    public int advance() {
        this.offset = this.offset + step;
        return this.offset;
    }

    public ProtocolState getState() {
        return this.state;
    }

    /**
     * Every connection begins in ProtocolState.INITIAL with sequence at baseSequence; offset
     * starts at zero and handler stays null until setHandler is called.
     */
    public ClientConnection2(ClientConnection connection, ChannelHandlerContext context, PacketType sender, String name, CompressionCodec receiver) {
        this.state = ProtocolState.INITIAL;
        this.sequence = baseSequence;
        this.connection = connection;
        this.context = context;
        this.packetType = sender;
        this.name = name;
        this.codec = receiver;
    }

    public AtomicInteger getCount() {
        return this.count;
    }

    public void setState(ProtocolState state) {
        this.state = state;
    }

    /**
     * Returns offset, the cursor moved by advance, not the sequence field, which getSequenceValue
     * returns.
     */
    public int getSequence() {
        return this.offset;
    }

    public ClientConnection getWriter() {
        return this.connection;
    }

    public synchronized void start() {
        this.started = startedFlag != 0;
    }

    /**
     * Restores count, retry and enabled from the static defaults; errorCount and finished are left
     * untouched.
     */
    public void resetCounters() {
        this.count.set(initialCount);
        this.retry.set(resetCount);
        this.enabled.set(enabledFlag != 0);
    }

    public int getSequenceValue() {
        return this.sequence;
    }

    public boolean getReady() {
        return this.ready;
    }

    /**
     * Returns the current sequence and only then adds stride, so with sequence at s two calls
     * return s and then s + stride.
     */
    public int nextSequence() {
        int i = this.sequence;
        this.sequence = i + stride;
        return i;
    }

    public boolean getStarted() {
        return this.started;
    }

    public ChannelHandlerContext getContext() {
        return this.context;
    }

    public BufferPair getHandler() {
        return this.handler;
    }

    public AtomicInteger getRetryCount() {
        return this.retry;
    }

    public PacketType getSender() {
        return this.packetType;
    }

    public CompressionCodec getReceiver() {
        return this.codec;
    }

    public AtomicInteger errorCount() {
        return this.errorCount;
    }

    /**
     * Unlike the constructor, this reseeds sequence from initialSequence rather than baseSequence,
     * and also sets ready from readyFlag.
     */
    public void resetSequence() {
        this.ready = readyFlag != 0;
        this.sequence = initialSequence;
    }

    void setHandler(BufferPair handler) {
        this.handler = handler;
    }

    public AtomicBoolean getFinished() {
        return this.finished;
    }

    public long getLastSeenMillis() {
        return this.lastSeen;
    }
}
