/*
 * Declares an empty public class with no fields or behavior.
 */
package com.prisarel.antibot;

public class EmptyHolder16 {
}
