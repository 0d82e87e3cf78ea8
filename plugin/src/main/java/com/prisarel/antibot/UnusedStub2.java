/*
 * An empty public class with no fields, methods or declared constructor.
 */
package com.prisarel.antibot;

public class UnusedStub2 {
}
