/*
 * Fills an ordinal-indexed table with case numbers 1 to 4 for the ModeType constants SECOND
 * through FIFTH, for use by a switch.
 */
package com.prisarel.antibot;

class SwitchMapTable2
{

    static int[] values;
    private static int flagB;
    private static int offsetC;
    private static int flagC;
    private static int flagD;

    static
    {
        // Reversing MIN_VALUE (bit 31) gives 1; reversing 0xC0000000 gives 3, and reversing
        // 0x20000000 (bit 29) gives 4.
        SwitchMapHolder11.flagA = Integer.reverse(Integer.MIN_VALUE);
        // 128>>>6 is 2, and 128<<26 overflows to 0, so the value is 2.
        SwitchMapHolder11.flagB = 128 >>> 70 | 128 << -70;
        SwitchMapHolder11.flagC = Integer.reverse(-1073741824);
        SwitchMapHolder11.flagD = Integer.reverse(536870912);
        SwitchMapHolder11.modeTypeMap = new int[ModeType.values().length];

        try
        {
            SwitchMapHolder11.modeTypeMap[ModeType.SECOND.ordinal()] = SwitchMapHolder11.flagA;
        }
        catch (NoSuchFieldError e)
        {
        }

        try
        {
            SwitchMapHolder11.modeTypeMap[ModeType.THIRD.ordinal()] = SwitchMapHolder11.flagB;
        }
        catch (NoSuchFieldError e)
        {
        }

        try
        {
            SwitchMapHolder11.modeTypeMap[ModeType.FOURTH.ordinal()] = SwitchMapHolder11.flagC;
        }
        catch (NoSuchFieldError e)
        {
        }

        try
        {
            SwitchMapHolder11.modeTypeMap[ModeType.FIFTH.ordinal()] = SwitchMapHolder11.flagD;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
}
