package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ListenerRegistry {

    private final List<GuardedSession> listeners = new ArrayList<>();
    private volatile CountDownLatch pendingLatch;

    public List<GuardedSession> copyListeners() {
        synchronized (listeners) {
            // Taken under the lock so no register or unregister runs during the copy.
            return ListWrapper.copyOf(listeners);
        }
    }

    public void register(GuardedSession listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    // Waits until every listener registered at the first call has been unregistered.
    public boolean awaitCompletion(long timeout, TimeUnit unit) throws InterruptedException {
        synchronized (listeners) {
            // The count is fixed at the number of listeners present on the first call. With none,
            // await returns true immediately.
            if (pendingLatch == null) pendingLatch = new CountDownLatch(listeners.size());
        }
        boolean result = pendingLatch.await(timeout, unit);
        // Volatile, because this is cleared outside the lock.
        pendingLatch = null;
        return result;
    }

    public void unregister(GuardedSession listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            // Counts down only while some caller is waiting.
            if (pendingLatch != null) {
                pendingLatch.countDown();
            }
        }
    }
}
