/*
 * Holds two public int constants, SIGN_START and SIGN_TAIL, and has no other behavior.
 */
package com.prisarel.antibot;

public class IntConstants5 {

    public static final int SIGN_START = 5;
    public static final int SIGN_TAIL = 35454;

}
