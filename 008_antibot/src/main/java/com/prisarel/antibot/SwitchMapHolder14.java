/*
 * Builds an ordinal-indexed table that gives case numbers for a switch over StateType constants;
 * any ordinal left unassigned stays 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder14
{

    private static int thirdSlot;
    static int[] holderTable;
    private static int firstSlot;

    static
    {
        // Shift counts use only their low five bits: 161 acts as 1 and -161 as 31, so this is 1 |
        // 0, giving 1.
        EnumSwitchMap2.firstSlot = 2 >>> 161 | 2 << ~161 + 1;
        // 128>>>6 is 2, and 128<<26 overflows to 0, giving 2; the later line yields 3 the same way
        // (3<<19 shifted right by 19).
        EnumSwitchMap2.secondSlot = (128 >>> 70 | 128 << ~70 + 1) & ~0;
        EnumSwitchMap2.thirdSlot = 1572864 >>> 211 | 1572864 << ~211 + 1;
        EnumSwitchMap2.stateTypeMap = new int[StateType.values().length];

        try
        {
            EnumSwitchMap2.stateTypeMap[StateType.SECOND.ordinal()] = EnumSwitchMap2.firstSlot;
        }
        catch (NoSuchFieldError e)
        {
        }

        try
        {
            EnumSwitchMap2.stateTypeMap[StateType.THIRD.ordinal()] = EnumSwitchMap2.secondSlot;
        }
        catch (NoSuchFieldError e)
        {
        }

        try
        {
            EnumSwitchMap2.stateTypeMap[StateType.FOURTH.ordinal()] = EnumSwitchMap2.thirdSlot;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
}
