/*
 * Pairs a boolean flag with a string array and builds both through static factories. The
 * constructor is private, so the factories are the only way to create one.
 */
package com.prisarel.antibot;

public class StringArrayOptions {

    private final boolean flag;
    private final String[] values;
/**
 * Reversing the bits of zero gives zero, so the comparison below is false.
 */
private static int zero = Integer.reverse(0);

    public static StringArrayOptions of(String... args) {
    // Delegates with flag false, because zero is 0. For example, of("a", "b") gives values ["a",
    // "b"] with isFlag() returning false.
    return of(zero != 0, args);
    }

    public static StringArrayOptions of(boolean b, String... args) {
        return new StringArrayOptions(args, b);
    }

    /**
     * The varargs array is stored as is, so getValues returns that same array object. Changes made
     * to it through either side are visible to the other.
     */
    private StringArrayOptions(String[] values, boolean flag) {
        this.values = values;
        this.flag = flag;
    }

    public String[] getValues() {
        return values;
    }

    public boolean isFlag() {
        return flag;
    }
}
