/*
 * Registers ScheduledTask3 listeners and lets a caller block until listeners are removed or a
 * timeout passes. await sizes a latch to the listener count at that moment, removeListener counts
 * the latch down while it exists, and await clears the latch afterwards. All list access goes
 * through the list's monitor.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PendingCheckTracker {

    private final List<ScheduledTask3> listeners = new ArrayList<>();
    private volatile CountDownLatch latch;

    public void addListener(ScheduledTask3 listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * With no listeners the latch starts at zero and await returns true immediately; it returns
     * false on timeout.
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        synchronized (listeners) {
            if (latch == null) {
                latch = new CountDownLatch(listeners.size());
            }
        }
        boolean success = latch.await(timeout, unit);
        // Clearing the latch means the next await sizes a new one from the current listener count.
        latch = null;
        return success;
    }

    public void removeListener(ScheduledTask3 listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    public List<ScheduledTask3> snapshot() {
        synchronized (listeners) {
            // Copies the list under the lock, so callers can iterate without holding it.
            return ReadOnlyList.copyOf(listeners);
        }
    }

}
