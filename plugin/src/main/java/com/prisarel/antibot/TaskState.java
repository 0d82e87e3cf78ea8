/*
 * Exposes a Runnable task plus reset and active or ready state checks.
 */
package com.prisarel.antibot;

public interface TaskState extends Supplier2 {
   Runnable getTask();

   void reset();

   boolean isActive();

   boolean isReady();
}
