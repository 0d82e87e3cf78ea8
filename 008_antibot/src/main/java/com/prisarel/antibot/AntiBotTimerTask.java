/*
 * Declares a package-private TimerTask subclass with no members of its own.
 */
package com.prisarel.antibot;

import java.util.TimerTask;

final class AntiBotTimerTask extends TimerTask {
}
