/*
 * Holds one int constant whose name repeats its value, 35454.
 */
package com.prisarel.antibot;

public class SignConstants {
  public static final int VALUE_35454 = 35454;
}
