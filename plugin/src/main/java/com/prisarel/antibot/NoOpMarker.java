/*
 * An empty public class with no fields or methods.
 */
package com.prisarel.antibot;

public class NoOpMarker {
}
