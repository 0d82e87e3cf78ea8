package com.prisarel.antibot;

// Case values used by an enum switch.
class SwitchMapTable {

    static {
        // reverse(MIN_VALUE) is 1; the next slot evaluates to 2.
        firstSlot = Integer.reverse(Integer.MIN_VALUE);
        secondSlot = (1024 >>> 169 | 1024 << -169) & ~0;
    }

    static int[] mappingTable;
    private static int firstSlot;
    private static int secondSlot;

}
