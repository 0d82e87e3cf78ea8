package com.prisarel.antibot;

// Case values used by an enum switch.
class EnumSwitchMap2 {

    static {
        // With shift distances masked to five bits, the slots are 1, 2 and 3.
        firstSlot = 2 >>> 161 | 2 << ~161 + 1;
        secondSlot = (128 >>> 70 | 128 << ~70 + 1) & ~0;
        thirdSlot = 1572864 >>> 211 | 1572864 << ~211 + 1;
    }

    static int firstSlot;
    static int secondSlot;
    static int thirdSlot;

}
