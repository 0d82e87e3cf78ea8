/*
 * Tracks live Scheduler entries and lets a caller wait, up to a timeout, until as many removals
 * have happened as there were entries when waiting began.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PendingRequestTracker {

    private final List<Scheduler> entries = new ArrayList<>();
    private volatile CountDownLatch latch;

    public void track(Scheduler scheduler) {
        synchronized (entries) {
            entries.add(scheduler);
        }
    }

    public void untrack(Scheduler scheduler) {
        synchronized (entries) {
            entries.remove(scheduler);
            // Counts down only while a latch exists, so removals made before awaitAll starts are
            // not counted.
            if (latch != null) latch.countDown();
        }
    }

    public boolean awaitAll(long timeout, TimeUnit unit) throws InterruptedException {
        synchronized (entries) {
            if (latch == null) {
                latch = new CountDownLatch(entries.size());
            }
        }
        boolean completed = latch.await(timeout, unit);
        // Cleared after each wait so the next awaitAll sizes a fresh latch.
        latch = null;
        return completed;
    }

    public List<Scheduler> snapshot() {
        synchronized (entries) {
            return ReadOnlyList.copyOf(entries);
        }
    }
}
