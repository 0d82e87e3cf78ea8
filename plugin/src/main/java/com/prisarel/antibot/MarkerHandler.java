package com.prisarel.antibot;

/**
 * Package-private and empty, so it is visible only inside com.prisarel.antibot.
 */
class MarkerHandler {
}
