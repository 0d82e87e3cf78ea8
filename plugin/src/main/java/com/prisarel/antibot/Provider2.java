/*
 * Returns a value typed by whatever the caller expects.
 */
package com.prisarel.antibot;

public interface Provider2 {

  <T> T get();

}
