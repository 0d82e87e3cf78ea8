/*
 * Counts named events from a start timestamp in epoch milliseconds; increment adds a shared static
 * step, and elapsedMillis measures against the current clock.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class TimedRecord {
	private static int step = Integer.reverse(Integer.MIN_VALUE);
	long timestamp;
	String name;
	int count;

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Negative when the stored timestamp lies in the future.
	 */
	public long elapsedMillis() {
		return Instant.now().toEpochMilli() - timestamp;
	}

	public int getCount() {
		return count;
	}

	public void increment() {
		count += step;
	}

	public TimedRecord(long timestamp, String name, int count) {
		this.timestamp = timestamp;
		this.name = name;
		this.count = count;
	}

	public String getName() {
		return name;
	}
}
