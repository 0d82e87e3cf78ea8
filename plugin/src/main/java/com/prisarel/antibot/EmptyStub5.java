/*
 * Declares an empty public class with only the default constructor.
 */
package com.prisarel.antibot;

public class EmptyStub5 {
}
