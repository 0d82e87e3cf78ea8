package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PendingTracker {
  private final List<Verifiable> waiters = new ArrayList<>();
  
  private volatile CountDownLatch latch;
  
  public boolean awaitCompletion(long timeout, TimeUnit unit) throws InterruptedException {
    synchronized (this.waiters) {
      if (this.latch == null)
        this.latch = new CountDownLatch(this.waiters.size()); 
    } 
    boolean completed = this.latch.await(timeout, unit);
    this.latch = null;
    return completed;
  }
  
  public void register(Verifiable verifiable) {
    synchronized (this.waiters) {
      this.waiters.add(verifiable);
    } 
  }
  
  public List<Verifiable> snapshot() {
    synchronized (this.waiters) {
      return ReadOnlyList.wrap(this.waiters);
    } 
  }
  
  public void unregister(Verifiable verifiable) {
    synchronized (this.waiters) {
      this.waiters.remove(verifiable);
      if (this.latch != null)
        this.latch.countDown(); 
    } 
  }
}
