/*
 * Empty public class with no fields, methods or declared constructors.
 */
package com.prisarel.antibot;

public class PlaceholderC2 {}
