/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package com.prisarel.antibot;

public class EmptyMarker {}
