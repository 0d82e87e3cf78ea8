/*
 * Builds a table from ActionType ordinals to small int codes for switch dispatch; NoSuchFieldError
 * is ignored, so a constant absent at runtime leaves its slot at zero.
 */
package com.prisarel.antibot;

class SwitchMapHolder3 {

    static final int[] actionTypeMap;

    static {
        actionTypeMap = new int[ActionType.values().length];

        try {
            actionTypeMap[ActionType.FIRST.ordinal()] = 4 >>> 130 | 4 << -130;
        } catch (NoSuchFieldError e) {
        }

        try {
            actionTypeMap[ActionType.SECOND.ordinal()] = Integer.reverse(1073741824);
        } catch (NoSuchFieldError e) {
        }

    }
}
