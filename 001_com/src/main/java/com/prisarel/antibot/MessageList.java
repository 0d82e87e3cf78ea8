/*
 * Holds an array of lines and a boolean flag. The varargs array is stored as given, and getLines
 * returns that same array.
 */
package com.prisarel.antibot;

public class MessageList {

    /**
     * Integer.reverse(0) is 0, so defaultFlag != 0 is false and of(String...) passes false as the
     * flag.
     */
    private static int defaultFlag = Integer.reverse(0);

    private final boolean flag;
    private final String[] lines;

    private MessageList(String[] lines, boolean flag) {
        this.lines = lines;
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

    public static MessageList of(boolean z, String... ss) {
        return new MessageList(ss, z);
    }

    public String[] getLines() {
        return lines;
    }

    public static MessageList of(String... ss) {
        return of(defaultFlag != 0, ss);
    }
}
