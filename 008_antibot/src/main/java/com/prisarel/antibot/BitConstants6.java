/*
 * Fills the case values in NetworkConstants from constant bit expressions, then builds four lookup
 * arrays indexed by enum ordinal, one each for PrimaryOption, StatusOption, SecondaryOption and
 * ActionOption. Each array maps an enum constant to its case value, so code holding one of these
 * enums can pick a branch by reading the array at the constant's ordinal. The case values are all
 * assigned before any array is filled, because the array entries copy those values at assignment
 * time.
 */
package com.prisarel.antibot;

class BitConstants6 {

    private static int firstValue;
    private static int secondValue;
    private static int thirdValue;
    static int[] firstTable;
    static int[] secondTable;
    private static int fourthValue;
    private static int fifthValue;
    static int[] thirdTable;
    static int[] fourthTable;
    private static int sixthValue;
    private static int seventhValue;
    private static int eighthValue;
    private static int ninthValue;
    private static int tenthValue;
    private static int eleventhValue;
    private static int twelfthValue;
    private static int thirteenthValue;

    static {
        NetworkConstants.primaryFirstCase = 536870912 >>> 189 | 536870912 << ~189 + 1;
        // Masking with ~0 keeps every bit, so the & ~0 leaves the rotated value unchanged.
        NetworkConstants.primarySecondCase = (4 >>> 161 | 4 << ~161 + 1) & ~0;
        // Integer.reverse mirrors the bit order, moving bit 31 to bit 0 and so on, and is used in
        // place of a rotation for some of the case values.
        NetworkConstants.primaryThirdCase = Integer.reverse(-1073741824);
        NetworkConstants.statusFirstCase = Integer.reverse(Integer.MIN_VALUE);
        NetworkConstants.statusSecondCase = Integer.reverse(1073741824);
        NetworkConstants.statusThirdCase = (100663296 >>> 249 | 100663296 << -249) & ~0;
        NetworkConstants.statusFourthCase = 1073741824 >>> 156 | 1073741824 << ~156 + 1;
        NetworkConstants.statusFifthCase = Integer.reverse(-1610612736);
        NetworkConstants.secondaryFirstCase = Integer.reverse(Integer.MIN_VALUE);
        NetworkConstants.secondarySecondCase = Integer.reverse(1073741824);
        NetworkConstants.secondaryThirdCase = 50331648 >>> 88 | 50331648 << -88;
        NetworkConstants.actionFirstCase = Integer.reverse(Integer.MIN_VALUE);
        NetworkConstants.actionSecondCase = 65536 >>> 143 | 65536 << -143;
        NetworkConstants.actionThirdCase = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;
        NetworkConstants.actionFourthCase = 512 >>> 71 | 512 << ~71 + 1;
        // Sized by PrimaryOption.values().length, so every ordinal has a slot; any constant not
        // assigned below keeps the default 0.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$PrimaryOption = new int[PrimaryOption.values().length];
        // Each entry gets its own try, so a NoSuchFieldError for one missing constant leaves only
        // that slot at 0 and the remaining entries are still filled.
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$PrimaryOption[PrimaryOption.FIRST.ordinal()] = NetworkConstants.primaryFirstCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$PrimaryOption[PrimaryOption.SECOND.ordinal()] = NetworkConstants.primarySecondCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$PrimaryOption[PrimaryOption.THIRD.ordinal()] = NetworkConstants.primaryThirdCase;
        } catch (NoSuchFieldError e1) {}
        // Same pattern for StatusOption, with five entries read from the status case values.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$StatusOption = new int[StatusOption.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$StatusOption[StatusOption.FIRST.ordinal()] = NetworkConstants.statusFirstCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$StatusOption[StatusOption.SECOND.ordinal()] = NetworkConstants.statusSecondCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$StatusOption[StatusOption.THIRD.ordinal()] = NetworkConstants.statusThirdCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$StatusOption[StatusOption.FOURTH.ordinal()] = NetworkConstants.statusFourthCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$StatusOption[StatusOption.FIFTH.ordinal()] = NetworkConstants.statusFifthCase;
        } catch (NoSuchFieldError e1) {}
        // Same pattern for SecondaryOption, with three entries.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$SecondaryOption = new int[SecondaryOption.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$SecondaryOption[SecondaryOption.FIRST.ordinal()] = NetworkConstants.secondaryFirstCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$SecondaryOption[SecondaryOption.SECOND.ordinal()] = NetworkConstants.secondarySecondCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$SecondaryOption[SecondaryOption.THIRD.ordinal()] = NetworkConstants.secondaryThirdCase;
        } catch (NoSuchFieldError e1) {}
        // Same pattern for ActionOption, with four entries; after this block all four arrays are
        // ready for lookups.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionOption = new int[ActionOption.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionOption[ActionOption.FIRST.ordinal()] = NetworkConstants.actionFirstCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionOption[ActionOption.SECOND.ordinal()] = NetworkConstants.actionSecondCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionOption[ActionOption.THIRD.ordinal()] = NetworkConstants.actionThirdCase;
        } catch (NoSuchFieldError e1) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionOption[ActionOption.FOURTH.ordinal()] = NetworkConstants.actionFourthCase;
        } catch (NoSuchFieldError e1) {}
    }
}
