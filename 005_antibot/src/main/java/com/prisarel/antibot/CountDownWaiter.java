package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CountDownWaiter {

    private final List<BotSession2> pending = new ArrayList<>();
    private volatile CountDownLatch latch;

    public void release(BotSession2 session) {
        synchronized (pending) {
            pending.remove(session);
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    // Waits until every session pending when the wait began has been released
    public boolean await(long timeout, TimeUnit timeUnit) throws InterruptedException {
        synchronized (pending) {
            if (latch == null) {
                latch = new CountDownLatch(pending.size());
            }
        }
        boolean success = latch.await(timeout, timeUnit);
        latch = null;
        return success;
    }

    public void register(BotSession2 session) {
        synchronized (pending) {
            pending.add(session);
        }
    }

    public List<BotSession2> snapshot() {
        synchronized (pending) {
            return ListSnapshot.copyOf(pending);
        }
    }
}
