/*
 * Implements ResultValue with no members of its own, so any behaviour comes from that interface.
 */
package com.prisarel.antibot;

public class DefaultHandler3 implements ResultValue {
}
