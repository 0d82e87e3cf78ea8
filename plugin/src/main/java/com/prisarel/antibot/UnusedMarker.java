package com.prisarel.antibot;

/**
 * Empty public class with no fields, methods or declared supertype.
 */
public class UnusedMarker {
}
