/*
 * Declares no members beyond those it inherits from Connection2.
 */
package com.prisarel.antibot;

public interface ProtocolHandler extends Connection2 {
}
