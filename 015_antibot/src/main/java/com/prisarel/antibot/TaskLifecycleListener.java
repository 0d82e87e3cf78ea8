/*
 * Tracks registered BotCheck objects in a list guarded by its own lock, and lets a caller wait,
 * with a timeout, until as many unregistrations have occurred as there were handlers when the wait
 * began.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskLifecycleListener {

    private final List<BotCheck> handlers = new ArrayList<>();
    /**
     * Created lazily by awaitTimeout and counted down by unregister.
     */
    private volatile CountDownLatch latch;

    public List<BotCheck> snapshot() {
        synchronized (handlers) {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // register or unregister.
            return ReadOnlyList.copyOf(handlers);
        }
    }

    public void unregister(BotCheck session) {
        synchronized (handlers) {
            handlers.remove(session);
            // Counts down on every call, even when the session was not in the list.
            if (latch != null) latch.countDown();
        }
    }

    public void register(BotCheck session) {
        synchronized (handlers) {
            handlers.add(session);
        }
    }

    public boolean awaitTimeout(long duration, TimeUnit unit) throws InterruptedException {
        synchronized (handlers) {
            if (latch == null) {
                // The count is fixed at the list size when the latch is created. With no handlers
                // the count is zero, so await returns true at once.
                latch = new CountDownLatch(handlers.size());
            }
        }
        boolean result = latch.await(duration, unit);
        // Clearing the latch makes the next call count the handlers present at that time.
        latch = null;
        return result;
    }
}
