/*
 * Empty implementation of ResultValue with no state or behaviour of its own.
 */
package com.prisarel.antibot;

public class DefaultHandler2 implements ResultValue {
}
