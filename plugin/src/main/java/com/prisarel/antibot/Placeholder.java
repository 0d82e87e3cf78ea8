package com.prisarel.antibot;

/**
 * Empty package-private class with no fields or methods.
 */
class Placeholder {
}
