package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskListener {

  private final List<ConnectionSession> listeners = new ArrayList<>();
  private volatile CountDownLatch latch;

  public void unregister(ConnectionSession session) {
    synchronized (listeners) {
      listeners.remove(session);
      if (latch != null) latch.countDown();
    }
  }

  public void register(ConnectionSession session) {
    synchronized (listeners) {
      listeners.add(session);
    }
  }

  public List<ConnectionSession> snapshot() {
    WrappedList<ConnectionSession> consumer;
    synchronized (listeners) {
      consumer = WrappedList.copyOf(listeners);
    }
    return consumer;
  }

  public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
    synchronized (listeners) {
      if (latch == null) {
        latch = new CountDownLatch(listeners.size());
      }
    }
    boolean awaited = latch.await(timeout, unit);
    latch = null;
    return awaited;
  }
}
