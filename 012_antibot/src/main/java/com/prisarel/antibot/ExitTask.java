/*
 * Timer task that, when run, ends the whole JVM with the exit code given at construction.
 */
package com.prisarel.antibot;

import java.util.TimerTask;

class ExitTask extends TimerTask {
    final int exitCode;

    @Override
    public void run() {
        System.exit(this.exitCode);
    }

    ExitTask(int status) {
        this.exitCode = status;
    }
}
