/*
 * Holds two shared static int arrays that stay null until some code assigns them.
 */
package com.prisarel.antibot;

class TableHolder {
    static int[] tableR;

    static int[] tableQ;
}
