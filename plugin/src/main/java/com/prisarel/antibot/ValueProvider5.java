/*
 * One generic getter; the result type T is chosen by the caller's context.
 */
package com.prisarel.antibot;

public interface ValueProvider5 {
   <T> T provide();
}
