/*
 * Builds two static lookup arrays, indexed by enum ordinal, that turn Mode and CheckType constants
 * into case numbers for switch statements. The static initializer first derives each case number
 * with bit operations, then fills both arrays, so any entry left unassigned stays 0.
 */
package com.prisarel.antibot;

// Switch tables: each enum constant's ordinal is mapped to its case index
class PacketConstants2 {

    private static int pingIndex;
    private static int modeLowIndex;
    private static int settingsIndex;
    private static int keepAliveIndex;
    private static int modeHighIndex;
    private static int chatIndex;
    private static int loginIndex;
    static int[] modeSwitchMap;
    static int[] checkTypeSwitchMap;
    private static int movementIndex;
    private static int modeMediumIndex;
    private static int handshakeIndex;

    static {
        // Each case number comes from Integer.reverse or from a rotation, where x >>> n | x << -n
        // rotates x right by n bits; Java uses only the low five bits of an int shift count, so 74
        // acts as 10, and ~74 + 1 equals -74.
        modeLowIndex = Integer.reverse(Integer.MIN_VALUE);
        modeMediumIndex = 1 >>> 31 | 1 << -31;
        modeHighIndex = Integer.reverse(-1073741824);
        handshakeIndex = 1024 >>> 74 | 1024 << ~74 + 1;
        pingIndex = 16 >>> 227 | 16 << ~227 + 1;
        loginIndex = Integer.reverse(-1073741824);
        chatIndex = Integer.reverse(536870912);
        movementIndex = Integer.reverse(-1610612736);
        // ANDing with ~0, which has every bit set, leaves the rotated value unchanged.
        settingsIndex = (25165824 >>> 22 | 25165824 << -22) & ~0;
        keepAliveIndex = (234881024 >>> 121 | 234881024 << ~121 + 1) & ~0;
        modeSwitchMap = new int[Mode.values().length];
        // Each store has its own try, so a constant missing from the enum at runtime throws
        // NoSuchFieldError, skips just that entry, and still lets the rest fill.
        try {
            modeSwitchMap[Mode.LOW.ordinal()] = modeLowIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            modeSwitchMap[Mode.MEDIUM.ordinal()] = modeMediumIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            modeSwitchMap[Mode.HIGH.ordinal()] = modeHighIndex;
        } catch (NoSuchFieldError ignored) {}
        checkTypeSwitchMap = new int[CheckType.values().length];
        try {
            checkTypeSwitchMap[CheckType.HANDSHAKE.ordinal()] = handshakeIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            checkTypeSwitchMap[CheckType.PING.ordinal()] = pingIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            checkTypeSwitchMap[CheckType.LOGIN.ordinal()] = loginIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            checkTypeSwitchMap[CheckType.CHAT.ordinal()] = chatIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            checkTypeSwitchMap[CheckType.MOVEMENT.ordinal()] = movementIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            checkTypeSwitchMap[CheckType.SETTINGS.ordinal()] = settingsIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            checkTypeSwitchMap[CheckType.KEEP_ALIVE.ordinal()] = keepAliveIndex;
        } catch (NoSuchFieldError ignored) {}
    }

}
