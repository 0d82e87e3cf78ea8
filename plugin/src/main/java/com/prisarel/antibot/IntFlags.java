/*
 * Holds named int constants whose names repeat their values; VALUE_3 and VALUE_3_ALT are both 3,
 * so comparing one against the other always matches.
 */
package com.prisarel.antibot;

public class IntFlags {
  public static final int VALUE_862 = 862;
  public static final int VALUE_2 = 2;
  public static final int VALUE_1 = 1;
  public static final int VALUE_4 = 4;
  public static final int VALUE_845 = 845;
  public static final int VALUE_3 = 3;
  public static final int VALUE_3_ALT = 3;
  public static final int VALUE_43 = 43;
  public static final int VALUE_9 = 9;
  public static final int VALUE_135 = 135;
}
