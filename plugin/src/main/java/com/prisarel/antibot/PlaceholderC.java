/*
 * An empty public class with no fields, methods or behavior.
 */
package com.prisarel.antibot;

public class PlaceholderC {
}
