/*
 * Keeps a list of pending entries under the list's own lock: register adds, unregister removes and
 * counts down any active latch, snapshot copies the list, and awaitAll waits for as many
 * unregister calls as there were entries when it started, or until the timeout.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PendingTaskTracker {

    private final List<PendingTaskEntry> pending = new ArrayList<>();
    private volatile CountDownLatch latch;

    public void unregister(PendingTaskEntry entry) {
        synchronized (pending) {
            pending.remove(entry);
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    public List<PendingTaskEntry> snapshot() {
        synchronized (pending) {
            return ReadOnlyList.copyOf(pending);
        }
    }

    public void register(PendingTaskEntry entry) {
        synchronized (pending) {
            pending.add(entry);
        }
    }

    public boolean awaitAll(long timeout, TimeUnit unit) throws InterruptedException {
        synchronized (pending) {
            if (latch == null) {
                // Sized from the current count, yet any later unregister counts it down, even for
                // an entry added after this point.
                latch = new CountDownLatch(pending.size());
            }
        }
        boolean result = latch.await(timeout, unit);
        latch = null;
        return result;
    }
}
