/*
 * Holds two shared integer constants, a version number and a code.
 */
package com.prisarel.antibot;

public class NetworkConstants {

    public static final int VERSION = 35454;
    public static final int CODE = 5;
}
