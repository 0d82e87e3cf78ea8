package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Thread-safe registry of sessions with support for waiting until they are removed. */
public class SessionRegistry {

    private final List<ProxySession> listeners = new ArrayList<>();
    private volatile CountDownLatch emptyLatch;

    public void add(ProxySession ps) {
        synchronized (listeners) {
            listeners.add(ps);
        }
    }

    public void remove(ProxySession ps) {
        synchronized (listeners) {
            listeners.remove(ps);
            if (emptyLatch != null) {
                emptyLatch.countDown();
            }
        }
    }

    /** Snapshot of the current listeners. */
    public List<ProxySession> snapshot() {
        synchronized (listeners) {
            return ReadOnlyList.copyOf(listeners);
        }
    }

    /**
     * Block until every listener added so far has been removed, or until
     * {@code timeout} elapses.
     */
    public boolean awaitEmpty(long timeout, TimeUnit unit)
            throws InterruptedException {
        synchronized (listeners) {
            if (emptyLatch == null) {
                emptyLatch = new CountDownLatch(listeners.size());
            }
        }
        final boolean closed = emptyLatch.await(timeout, unit);
        emptyLatch = null;
        return closed;
    }
}
