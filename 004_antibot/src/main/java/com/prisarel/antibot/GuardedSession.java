/*
 * A session contract: start it, query its enabled and active state, and read its description.
 */
package com.prisarel.antibot;

public interface GuardedSession extends ValueSupplier {

   void start();

   boolean isEnabled();

   String getDescription();

   boolean isActive();
}
