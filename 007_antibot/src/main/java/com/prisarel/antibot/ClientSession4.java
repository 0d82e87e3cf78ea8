/*
 * Holds the state for one client connection going through a captcha check: the channel context,
 * remote connection, compressor, captcha part and layer, atomic counters and flags, and a
 * last-activity timestamp. The index and position counters each advance by one per call. enable()
 * turns the flag on and rewinds the index to -4. markActive is synchronized, and active is
 * volatile so other threads see the change.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ClientSession4 {
    private final CaptchaPart captchaPart;
    private final PacketCompressor compressor;
    private final AtomicInteger counterA = new AtomicInteger();
    private final AtomicInteger counterB = new AtomicInteger();
    private final AtomicInteger counterC = new AtomicInteger();
    private final AtomicBoolean flagA = new AtomicBoolean();
    private final AtomicBoolean flagB = new AtomicBoolean();
    private final ChannelHandlerContext context;
    private final Object lock = new Object();
    private final RemoteConnection connection;
    private final String name;
    private CaptchaLayer captchaLayer;
    private long timestamp;

    @Setter
    private PacketType packetType = PacketType.DEFAULT;

    private volatile boolean active;
    private int position;

    /**
     * Starts at -4 because the static startIndex is set before any instance is created.
     */
    private int index = startIndex;

    private static int startIndex = -4;
    private static int baseIndex = -4;

    private boolean flagEnabled;
    /**
     * Java masks an int shift count to five bits, so 67 becomes 3 and 8 >>> 3 gives 1, which makes
     * enable() set flagEnabled to true.
     */
    private static int flagOneBit = (int) (long) 8 >>> (char) 67;
    /**
     * Integer.MIN_VALUE shifted right unsigned by 31 keeps only the sign bit, giving 1, so
     * nextIndex returns -4, then -3, then -2.
     */
    private static int indexStep = Integer.MIN_VALUE >>> 31;

    private static int stepSize = Integer.MIN_VALUE >>> 31;

    private static boolean activeInit = true;
    private static int counterInit = (char) 0b0000000000000000 << (short) (byte) 0b00000000000000000000000000000000;
    private static int counterValueInit = 0 >>> 31;
    private static boolean flagInit = (byte) 0b00000000 != (byte) 0b00000000;

    public ClientSession4(RemoteConnection connection, ChannelHandlerContext context, CaptchaPart captchaPart, String name, PacketCompressor compressor) {
        this.connection = connection;
        this.context = context;
        this.captchaPart = captchaPart;
        this.name = name;
        this.compressor = compressor;
    }

    void setCaptchaLayer(CaptchaLayer captchaLayer) {
        this.captchaLayer = captchaLayer;
    }

    public synchronized void markActive() {
        active = activeInit;
    }

    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * counterInit and counterValueInit both evaluate to 0 and flagInit to false; counterA, flagA
     * and the index stay as they are.
     */
    public void resetCounters() {
        counterB.set(counterInit);
        counterC.set(counterValueInit);
        flagB.set(flagInit);
    }

    // Returns the current index, then advances it by one step
    public int nextIndex() {
        int index = this.index;
        this.index += indexStep;
        return index;
    }

    public void enable() {
        flagEnabled = flagOneBit != 0;
        index = baseIndex;
    }

    /**
     * Returns the value after adding the step, so the first call on a new session gives 1.
     */
    public int incrementPosition() {
        return position += stepSize;
    }
}
