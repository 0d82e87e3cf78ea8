package com.prisarel.antibot;

/**
 * Has no members and is visible only within com.prisarel.antibot.
 */
class Marker19 {}
