/*
 * A TimerTask that ends the JVM with a fixed exit code when it runs.
 */
package com.prisarel.antibot;

import java.util.TimerTask;

final class ExitTask extends TimerTask {
    final int exitCode;

    @Override
    public void run() {
        // Runs shutdown hooks and then terminates the whole process, not just the timer thread.
        System.exit(this.exitCode);
    }

    ExitTask(int i) {
        this.exitCode = i;
    }
}
