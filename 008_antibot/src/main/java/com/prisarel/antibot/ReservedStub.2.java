package com.prisarel.antibot;

/**
 * Package-private with no members, so it is visible only inside com.prisarel.antibot.
 */
class ReservedStub {}
