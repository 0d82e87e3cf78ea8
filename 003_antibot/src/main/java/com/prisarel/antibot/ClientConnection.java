package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientConnection {

    private final AtomicBoolean enabled = new AtomicBoolean();
    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicInteger total = new AtomicInteger();
    private final AtomicInteger counter = new AtomicInteger();
    private final AtomicInteger limit = new AtomicInteger();
    private final Object lock = new Object();
    private final PlayerConnection settings;
    private final ChannelHandlerContext context;
    private final ProtocolVersion protocol;
    private final String label;
    private final PacketCompressor handler;
    private long startTime;
    private int offset;
    private PacketType2 state;
    private boolean finished;
    private int remaining;
    private PacketPayload pending;
    private volatile boolean running;
    private static int defaultCount;
    private static int initialActive;
    private static int initialTotal;
    private static int initialLimit;
    private static int step;
    private static int unit;
    private static int initialRemaining;
    private static int runningFlag;
    private static int flagMask;

    // Start values: counters and the active flag 0/false, remaining -4, step and unit 1, running and finished flags true
    static {
        defaultCount = Integer.reverse(0);
        initialActive = 0 >>> 252 | 0 << -252;
        initialTotal = Integer.reverse(1073741823);
        initialLimit = Integer.reverse(0);
        step = Integer.reverse(Integer.MIN_VALUE);
        unit = Integer.reverse(Integer.MIN_VALUE);
        initialRemaining = Integer.reverse(1073741823);
        runningFlag = (4 >>> 130 | 4 << ~130 + 1) & ~0;
        flagMask = Integer.reverse(Integer.MIN_VALUE);
    }

    public void resetCounters() {
        this.counter.set(defaultCount);
        this.limit.set(initialLimit);
        this.active.set(initialActive != 0);
    }

    public synchronized void refreshRunning() {
        this.running = runningFlag != 0;
    }

    public void reset() {
        this.finished = flagMask != 0;
        this.remaining = initialRemaining;
    }

    public int takeRemaining() {
        int remaining = this.remaining;
        this.remaining += unit;
        return remaining;
    }

    public int advance() {
        return offset += step;
    }

    public void recordStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    void setPending(PacketPayload packet) {
        this.pending = packet;
    }
    @lombok.Generated
    public ClientConnection(final PlayerConnection settings, final ChannelHandlerContext context, final ProtocolVersion protocol, final String label, final PacketCompressor handler) {
        this.state = PacketType2.INITIAL;
        this.remaining = initialTotal;
        this.settings = settings;
        this.context = context;
        this.protocol = protocol;
        this.label = label;
        this.handler = handler;
    }

    @lombok.Generated
    public boolean isRunning() {
        return this.running;
    }

    @lombok.Generated
    public PlayerConnection getSettings() {
        return this.settings;
    }

    @lombok.Generated
    public void setState(final PacketType2 state) {
        this.state = state;
    }

    @lombok.Generated
    public Object getLock() {
        return this.lock;
    }

    @lombok.Generated
    public PacketType2 getState() {
        return this.state;
    }

    @lombok.Generated
    public int getOffset() {
        return this.offset;
    }

    @lombok.Generated
    public AtomicBoolean getEnabled() {
        return this.enabled;
    }

    @lombok.Generated
    public AtomicInteger getLimit() {
        return this.limit;
    }

    @lombok.Generated
    public AtomicBoolean getActive() {
        return this.active;
    }

    @lombok.Generated
    public PacketCompressor getHandler() {
        return this.handler;
    }

    @lombok.Generated
    public boolean isFinished() {
        return this.finished;
    }

    @lombok.Generated
    public int getRemaining() {
        return this.remaining;
    }

    @lombok.Generated
    public AtomicInteger getCounter() {
        return this.counter;
    }

    @lombok.Generated
    public long getStartTime() {
        return this.startTime;
    }

    @lombok.Generated
    public String getLabel() {
        return this.label;
    }

    @lombok.Generated
    public PacketPayload getPending() {
        return this.pending;
    }

    @lombok.Generated
    public ChannelHandlerContext getContext() {
        return this.context;
    }

    @lombok.Generated
    public ProtocolVersion getProtocol() {
        return this.protocol;
    }

    @lombok.Generated
    public AtomicInteger getTotal() {
        return this.total;
    }
}
