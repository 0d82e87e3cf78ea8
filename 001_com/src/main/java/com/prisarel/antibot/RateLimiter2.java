/*
 * Counts calls inside a time window measured from lastTimestamp and answers with one of the static
 * result flags, using limits read from Thresholds. A second, "active" window is opened by
 * startWindow and checked by isWithinWindow. Both windows share lastTimestamp, so opening the
 * active window also restarts the counting window.
 */
package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RateLimiter2 {

	// Constant flags and counter start value; each evaluates to 0 or 1
	private static int startActive = Integer.reverse(Integer.MIN_VALUE);
	private static int resetCount;
	private static int limitedResult;
	private static int allowedResult;
	private static int withinWindowResult;
	private static int expiredActive;
	private static int outsideWindowResult;

	static {
		resetCount = Integer.reverse(Integer.MIN_VALUE);
		limitedResult = (134217728 >>> 123 | 134217728 << ~123 + 1) & ~0;
		allowedResult = 0 >>> 152 | 0 << ~152 + 1;
		withinWindowResult = (67108864 >>> 26 | 67108864 << ~26 + 1) & ~0;
		expiredActive = (0 >>> 238 | 0 << -238) & ~0;
		outsideWindowResult = Integer.reverse(0);
	}

	private final AtomicInteger counter = new AtomicInteger();
	/**
	 * Volatile so threads calling tryAcquire see each other's window restarts.
	 */
	volatile long lastTimestamp;
	boolean active;

	public void startWindow(long timestamp) {
		active = startActive != 0;
		lastTimestamp = timestamp;
	}

	/**
	 * Once the counting window has aged past aliasSeparatorIndex, the counter is reset and the
	 * window restarts now. Inside the window, a count above aliasSeparatorKeyA yields
	 * limitedResult. A count above startWindowThreshold also opens the active window, but only
	 * when trackLimitReset is set.
	 */
	public boolean tryAcquire(boolean trackLimitReset) {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis - lastTimestamp < Thresholds.aliasSeparatorIndex.get()) {
			int current = counter.incrementAndGet();
			if (current > Thresholds.aliasSeparatorKeyA.get()) {
				if (trackLimitReset && current > Thresholds.startWindowThreshold.get()) {
					startWindow(currentTimeMillis);
				}
				return limitedResult != 0;
			}
		} else {
			counter.set(resetCount);
			lastTimestamp = currentTimeMillis;
		}
		return allowedResult != 0;
	}

	/**
	 * active holds only while now minus lastTimestamp is at most windowMillis. The first call past
	 * that clears it, so later calls go straight to outsideWindowResult.
	 */
	public boolean isWithinWindow(long now, long windowMillis) {
		if (active) {
			if (now - lastTimestamp > windowMillis) {
				active = expiredActive != 0;
			} else {
				return withinWindowResult != 0;
			}
		}
		return outsideWindowResult != 0;
	}
}
