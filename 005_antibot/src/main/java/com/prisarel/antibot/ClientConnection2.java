/*
 * Holds per-connection state: values fixed at construction, plus counters and flags that callers
 * advance and reset. Lombok adds a getter for every instance field, state also gets a generated
 * setter, and pendingSession is set through a package-private method.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

/**
 * Manages all data about a player's connection.
 */
@Getter
public class ClientConnection2 {

    private final AtomicBoolean ready2 = new AtomicBoolean();
    private final AtomicBoolean passed = new AtomicBoolean();
    private final AtomicInteger idCounter = new AtomicInteger();
    private final AtomicInteger ready = new AtomicInteger();
    private final AtomicInteger initialCount = new AtomicInteger();
    private final ZlibStringCodec listener;
    private final PacketType codec;
    private final String name;
    private final ChannelHandlerContext context;
    private final Object lock = new Object();
    private final ClientConnection session;
    private boolean primed;
    /**
     * Written only by refreshActive while holding the instance monitor; volatile lets other
     * threads see that write without taking the monitor.
     */
    private volatile boolean active;

    /**
     * The methods below read these static settings; the flag-style ones are compared with zero, so
     * any nonzero value means true.
     */
    private static int initialFlag = Integer.reverse(Integer.MIN_VALUE)/*-2147483648*/;
    private static int enabledFlag = 1024 >>> 10 | 1024 << -10;

    private static int initialOffset = Integer.reverse(1073741823);
    private static int startOffset = Integer.reverse(1073741823);

    private static int passedDefault = (0 >>> 29 | 0 << ~29 + 1) & ~0b0000000000000000000000000000000;
    private static int initialCountValue = Integer.reverse(0b0000000000000000000000000000000);
    private static int initialSequence = 0b00000000000000000000000000000000 >>> 193 | 0 << -193;
    private static int step = (0b00001000000000000000000000000000 >>> 187 | 0b00001000000000000000000000000000 << ~187 + 1) & ~0b0000000000000000000000000000000;
    private static int stride = 0b00000000000001000000000000000000 >>> 114 | 0b00000000000001000000000000000000 << ~114 + 1;
    private int count;
    @Setter
    private ProtectionMode state;
    private long lastActivity;
    private PacketBuilder pendingSession;
    private int offset;

    public ClientConnection2(ClientConnection session, ChannelHandlerContext context, PacketType codec, String name, ZlibStringCodec listener) {
        // New connections start in INITIAL with offset taken from startOffset, and reset later
        // replaces it with initialOffset.
        this.state = ProtectionMode.INITIAL;
        this.offset = startOffset;

        this.session = session;
        this.context = context;
        this.codec = codec;
        this.name = name;
        this.listener = listener;
    }

    public synchronized void refreshActive() {
        this.active = enabledFlag != 0b0;
    }

    public void touch() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Adds step to count and returns the new total, so the first call on a fresh object returns
     * step.
     */
    public int advance() {
        count += step;
        return count;
    }

    public void reset() {
        this.primed = initialFlag != 0b0;
        this.offset = initialOffset;
    }

    /**
     * Returns offset before adding stride, so successive calls give offset, offset + stride,
     * offset + 2 * stride.
     */
    public int nextOffset() {
        int current = offset;
        offset += stride;
        return current;
    }

    /**
     * Puts the three atomics back to their static defaults; passed ends up true only if
     * passedDefault is nonzero.
     */
    public void restoreDefaults() {
        this.initialCount.set(initialCountValue);
        this.idCounter.set(initialSequence);
        this.passed.set(passedDefault != 0b0);
    }

    void setPendingSession(PacketBuilder pendingSession) {
        this.pendingSession = pendingSession;
    }
}
