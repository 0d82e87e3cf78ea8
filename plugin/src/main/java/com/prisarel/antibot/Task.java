/*
 * Single-method callback whose run() takes no arguments and returns nothing.
 */
package com.prisarel.antibot;

public interface Task {
   void run();
}
