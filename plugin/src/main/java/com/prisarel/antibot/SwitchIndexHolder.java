/*
 * Declares a static int table and two private int indices, all left at null or 0.
 */
package com.prisarel.antibot;

class SwitchIndexHolder {

    static int slotTable[];

    private static int indexA;
    private static int indexB;

}
