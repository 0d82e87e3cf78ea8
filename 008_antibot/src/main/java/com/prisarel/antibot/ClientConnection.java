/*
 * Holds the state of one client connection on a Netty channel. The player wrapper, channel
 * context, listeners, tracker and name are fixed at construction. The atomic flags and counters
 * are handed out through getters so other code can update them concurrently. initialize() marks
 * the connection authenticated and moves the cursor to a new base, after which nextCursor() hands
 * out values spaced by step. reset() restores the pending and sent counts and the ready flag.
 * lastTime is stamped by touch(), and the handler stays null until setHandler is called.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientConnection {

    /**
     * These constants are computed once at class load from shifts and Integer.reverse; Java
     * reduces int shift distances such as 200 modulo 32. The flag constants are compared with zero
     * to produce booleans, and the others seed or advance counters and the cursor.
     */
    static int flagsBase = 256 >>> 200 | 256 << (~(200) + 1);
    static int defaultMask = Integer.reverse((1 << 30) - 1);
    static int flagDefault = Integer.reverse(1 << 31);
    static int increment = Integer.reverse(1 << 31);
    static int baseValue = (0 >>> 27 | 0 << (~(27) + 1)) & ~0;
    static int resetValue = 0 >>> 19 | 0 << (~(19) + 1);
    static int resetFlag = Integer.reverse(0);
    static int initialOffset = Integer.reverse((1 << 30) - 1);
    static int step = (1 << 21 >>> 117 | 1 << 21 << ~(117) + 1) & ~0;
    final AtomicBoolean closed;
    final Object lock;
    final ChannelHandlerContext context;
    final InvalidTag listeners;
    final NettyConnection player;
    final AtomicBoolean ready;
    final AtomicInteger failCount;
    final AtomicInteger pendingCount;
    final AtomicInteger sentCount;
    final Direction tracker;
    final String name;
    boolean authenticated;
    int tickCount;
    long lastTime;
    /**
     * Volatile so that isShutdown on any thread sees the write made by updateShutdown.
     */
    volatile boolean shutdown;
    int cursor;
    PacketFrame handler;

    {
        this.closed = new AtomicBoolean();
        this.lock = new Object();
        this.ready = new AtomicBoolean();
        this.failCount = new AtomicInteger();
        this.pendingCount = new AtomicInteger();
        this.sentCount = new AtomicInteger();
        this.cursor = initialOffset;
    }

    public ClientConnection(NettyConnection player, ChannelHandlerContext context, Direction tracker, String name, InvalidTag listeners) {
        this.player = player;
        this.context = context;
        this.tracker = tracker;
        this.name = name;
        this.listeners = listeners;
    }

    public synchronized void updateShutdown() {
        // The stored value depends only on flagDefault, so repeated calls write the same value.
        this.shutdown = flagDefault != 0;
    }

    public void touch() {
        this.lastTime = System.currentTimeMillis();
    }

    public void initialize() {
        this.authenticated = flagsBase != 0;
        this.cursor = defaultMask;
    }

    /**
     * failCount and closed are left unchanged, so they keep their values across a reset.
     */
    public void reset() {
        this.pendingCount.set(baseValue);
        this.sentCount.set(resetValue);
        this.ready.set(resetFlag != 0);
    }

    /**
     * Returns the total after adding increment, whereas nextCursor returns the value from before
     * its own step.
     */
    public int advanceTick() {
        return this.tickCount += increment;
    }

    /**
     * The first call after initialize() returns defaultMask and leaves defaultMask plus step for
     * the next call.
     */
    public int nextCursor() {
        int current = this.cursor;
        this.cursor += step;
        return current;
    }

    public InvalidTag getListeners() {
        return this.listeners;
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }

    public ChannelHandlerContext getContext() {
        return this.context;
    }

    public NettyConnection getPlayer() {
        return this.player;
    }

    public long getLastTime() {
        return this.lastTime;
    }

    public AtomicBoolean getReady() {
        return this.ready;
    }

    public AtomicInteger getFailCount() {
        return this.failCount;
    }

    public AtomicBoolean getClosed() {
        return this.closed;
    }

    public Object getLock() {
        return this.lock;
    }

    public AtomicInteger getPendingCount() {
        return this.pendingCount;
    }

    public AtomicInteger getSentCount() {
        return this.sentCount;
    }

    public int getTickCount() {
        return this.tickCount;
    }

    public boolean isShutdown() {
        return this.shutdown;
    }

    public String getName() {
        return this.name;
    }

    public int getCursor() {
        return this.cursor;
    }

    public Direction getTracker() {
        return this.tracker;
    }

    void setHandler(PacketFrame handler) {
        this.handler = handler;
    }

    public PacketFrame getHandler() {
        return this.handler;
    }
}
