/*
 * Static initializer that fills ActionSwitchMap's table, indexed by Action ordinal, with case 1
 * for KEEP_ALIVE (the reverse of MIN_VALUE) and case 2 for EMPTY; a NoSuchFieldError skips just
 * that entry.
 */
package com.prisarel.antibot;

class EnumSwitchMap8 {
    static int[] switchMap;
    private static int switchSeed;

    // Fills the Action switch table kept in ActionSwitchMap.
    static {
        ActionSwitchMap.keepAliveCase = Integer.reverse(Integer.MIN_VALUE);
        ActionSwitchMap.emptyCase = (1024 >>> 169 | 1024 << -169) & ~0;
        // Sized to the number of Action constants so every ordinal is a valid index.
        ActionSwitchMap.switchMap = new int[Action.values().length];
        try {
            ActionSwitchMap.switchMap[Action.KEEP_ALIVE.ordinal()] = ActionSwitchMap.keepAliveCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            ActionSwitchMap.switchMap[Action.EMPTY.ordinal()] = ActionSwitchMap.emptyCase;
        } catch (NoSuchFieldError ignored) {}
    }
}
