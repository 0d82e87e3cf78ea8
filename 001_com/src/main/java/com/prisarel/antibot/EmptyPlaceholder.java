package com.prisarel.antibot;

/**
 * An empty package-private class with no members and no behavior.
 */
class EmptyPlaceholder {
}
