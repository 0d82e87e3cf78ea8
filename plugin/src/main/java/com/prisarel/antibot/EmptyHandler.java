/*
 * Marker implementation of ResultValue with no fields or methods.
 */
package com.prisarel.antibot;

public class EmptyHandler implements ResultValue {}
