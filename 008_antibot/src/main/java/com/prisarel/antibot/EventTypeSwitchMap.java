/*
 * Builds a table from each EventType ordinal to a switch case number, 1 to 5, filled once in the
 * static initializer; a constant left unset keeps 0.
 */
package com.prisarel.antibot;

/**
 * جدول switch لثوابت {@link EventType}.
 */
class EventTypeSwitchMap {

    /**
     * يربط ترتيب كل ثابت (ordinal) برقم حالته في switch.
     */
    static int[] codeMap;

    static {
        // أرقام الحالات 1 إلى 5 مكتوبة بتعابير إزاحة
        connectCode = (33554432 >>> 89 | 33554432 << -89) & ~0;

        // Each code is a 32-bit rotate right, since Java takes shift counts mod 32: 2^27 rotated
        // right by 26 (218 mod 32) gives 2.
        packetCode = 134217728 >>> 218 | 134217728 << -218;

        disconnectCode = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;

        timeoutCode = 4096 >>> 106 | 4096 << ~106 + 1;

        pingCode = (5 >>> 192 | 5 << ~192 + 1) & ~0;

        codeMap = new int[EventType.values().length];
        try {
            // Reads use the class-qualified name because the fields are declared below, and a
            // simple-name read here would be an illegal forward reference.
            codeMap[EventType.CONNECT.ordinal()] = EventTypeSwitchMap.connectCode;
        } catch (NoSuchFieldError e) {}
        try {
            codeMap[EventType.PACKET.ordinal()] = EventTypeSwitchMap.packetCode;
        } catch (NoSuchFieldError e) {}
        try {
            codeMap[EventType.DISCONNECT.ordinal()] = EventTypeSwitchMap.disconnectCode;
        } catch (NoSuchFieldError e) {}
        try {
            codeMap[EventType.TIMEOUT.ordinal()] = EventTypeSwitchMap.timeoutCode;
        } catch (NoSuchFieldError e) {}
        try {
            codeMap[EventType.PING.ordinal()] = EventTypeSwitchMap.pingCode;
        } catch (NoSuchFieldError e) {}
    }

    /**
     * أرقام الحالات في switch لكل ثابت.
     */
    private static int connectCode, disconnectCode, packetCode, timeoutCode, pingCode;
}
