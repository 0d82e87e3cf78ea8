/*
 * Returns a value whose type each caller picks through the type parameter.
 */
package com.prisarel.antibot;

public interface ValueProvider2 {
   <T> T provide();
}
