/*
 * Timer task that ends the JVM with its stored exit code when run.
 */
package com.prisarel.antibot;

import java.util.TimerTask;

final class ExitTask extends TimerTask {

	final int exitCode;

	@Override
	public void run() {
		System.exit(exitCode);
	}

	ExitTask(int exitCode) {
		this.exitCode = exitCode;
	}

}
