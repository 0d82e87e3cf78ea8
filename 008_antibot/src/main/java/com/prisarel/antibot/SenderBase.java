/*
 * Adds no members of its own to what it inherits from Connection2.
 */
package com.prisarel.antibot;

public interface SenderBase extends Connection2 {
}
