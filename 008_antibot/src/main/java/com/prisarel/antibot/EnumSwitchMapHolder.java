package com.prisarel.antibot;

class EnumSwitchMapHolder {

    private static int first = Integer.reverse(1 << 31);
    private static int second = (1 << 10>>> 169|1 << 10<<-169)&~0;
    static int[] map = new int[Action.values().length];

    // Maps Action constants to switch case numbers; constants missing at runtime are skipped.
    static {
        try {
            map[Action.PRIMARY.ordinal()] = first;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[Action.SECONDARY.ordinal()] = second;
        } catch (NoSuchFieldError ignored) {}
    }
}
