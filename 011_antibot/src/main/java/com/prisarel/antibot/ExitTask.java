/*
 * Ends the whole JVM with the status code given at construction when a Timer runs this task.
 */
package com.prisarel.antibot;

import java.util.TimerTask;

class ExitTask extends TimerTask {
   final int exitCode;

   ExitTask(int exitCode) {
      this.exitCode = exitCode;
   }

   @Override
   public void run() {
      System.exit(this.exitCode);
   }
}
