package com.prisarel.antibot;

import java.util.TimerTask;

/**
 * Timer task that terminates the whole JVM when run.
 */
class ExitTask extends TimerTask {

    final int exitCode;

    @Override
    public void run() {
        // Runs on the timer thread, and shutdown hooks still run.
        System.exit(exitCode);
    }

    ExitTask(int exitCode) {
        super();
        this.exitCode = exitCode;
    }
}
