package com.prisarel.antibot;

/**
 * Empty package-private class with no members.
 */
class DefaultHelper {}
