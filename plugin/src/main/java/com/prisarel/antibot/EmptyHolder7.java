package com.prisarel.antibot;

/**
 * Empty package-private class with no fields, methods or behavior.
 */
class EmptyHolder7
{
}
