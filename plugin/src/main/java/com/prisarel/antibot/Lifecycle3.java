/*
 * Declares a start and stop pair for a component's lifecycle.
 */
package com.prisarel.antibot;

public interface Lifecycle3 {
   void start();

   void stop();
}
