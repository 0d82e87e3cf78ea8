/*
 * Holds an int lookup array and two case fields, none initialized here.
 */
package com.prisarel.antibot;

class IndexState {
    static int[] lookup;
    private static int primaryCase;
    private static int secondaryCase;

}
