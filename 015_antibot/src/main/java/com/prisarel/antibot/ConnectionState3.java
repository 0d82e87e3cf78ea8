/*
 * Holds the state for one channel: five final references supplied through the constructor, atomic
 * flags and counters, and plain fields whose start and reset values come from the private static
 * ints at the bottom. Instance initializers run at construction, after class initialization has
 * set those statics, so offset starts at -4 even though startOffset is declared later.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates getters for the instance fields, and a constructor that takes the five
 * uninitialized final fields in declaration order.
 */
@Getter
@RequiredArgsConstructor
public class ConnectionState3 {

    private final ProxyConnection config;
    private final ChannelHandlerContext context;
    private final PacketContext2 sender;
    private final String name;
    private final ZlibCodec session;

    private final Object lock = new Object();
    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicBoolean ready = new AtomicBoolean();
    private final AtomicInteger attempts = new AtomicInteger();
    private final AtomicInteger retryCount = new AtomicInteger();
    private final AtomicInteger timeouts = new AtomicInteger();

    private long lastTime;
    private boolean enabled;
    private int offset = startOffset;
    private int total;
    private volatile boolean running;
    private PacketType2 listener = PacketType2.DEFAULT;
    private ConnectionHandler handler;

    public void recordTime() {
        lastTime = System.currentTimeMillis();
    }

    public void reset() {
        enabled = enabledValue != 0;
        offset = defaultOffset;
    }

    public void setListener(PacketType2 value) {
        this.listener = value;
    }

    void setHandler(ConnectionHandler value) {
        this.handler = value;
    }

    /**
     * total starts at 0 and increment is 1, so successive calls return 1, 2, 3.
     */
    public int accumulate() {
        return total += increment;
    }

    public void resetCounters() {
        retryCount.set(initialRetries);
        timeouts.set(initialTimeouts);
        ready.set(readyValue != 0);
    }

    public synchronized void start() {
        running = runningValue != 0;
    }

    /**
     * Returns the current offset, then advances it by step, which is 1 (-1 >>> 31); fresh state
     * yields -4, then -3, then -2.
     */
    public int nextOffset() {
        int base = offset;
        offset += step;
        return base;
    }

    private static int enabledValue = 1;
    private static int defaultOffset = -4;
    private static int startOffset = -4;
    private static int step = -1 >>> 31;
    private static int increment = -1 >>> 31;
    private static int runningValue = -1 >>> 31;
    private static int readyValue = 0;
    private static int initialRetries = 0;
    /**
     * Int shift distances are masked to five bits, so 128 becomes 0 and 91 becomes 27; 1 >>> 27 is
     * 0, and the result is 0.
     */
    private static int initialTimeouts = 1 << 128 >>> 91 << 37;

}
