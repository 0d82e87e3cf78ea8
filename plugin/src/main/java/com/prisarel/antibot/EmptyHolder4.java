/*
 * Declares an empty class with no fields and no declared constructor.
 */
package com.prisarel.antibot;

public class EmptyHolder4 {}
