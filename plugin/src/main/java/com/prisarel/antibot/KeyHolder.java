/*
 * Declares a static int array and three private static int fields, none given a value here.
 */
package com.prisarel.antibot;

class KeyHolder {
    static int[] keys;
    private static int keyA;
    private static int keyB;
    private static int keyC;
}
