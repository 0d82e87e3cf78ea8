/*
 * Holds private static integer fields and a package-visible static int array named values.
 */
package com.prisarel.antibot;

class Constants {

    private static int baseValue;
    private static int stepValue;
    static int[] values;
    private static int minValue;
    private static int maxValue;
    private static int startValue;
    private static int endValue;
    private static int lastValue;
    private static int firstValue;
}
