/*
 * Supplies an AntiBotLoader on demand through its single provide method.
 */
package com.prisarel.antibot;

public interface ValueProvider7 {

  AntiBotLoader provide();
}
