/*
 * Declares a public class with no members beyond its implicit constructor.
 */
package com.prisarel.antibot;

public class Placeholder15 {
}
