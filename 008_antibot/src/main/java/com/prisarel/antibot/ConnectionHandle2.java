/*
 * Declares no members of its own; it offers Connection2's contract under another name.
 */
package com.prisarel.antibot;

public interface ConnectionHandle2 extends Connection2 {

}
