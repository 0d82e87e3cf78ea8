package com.prisarel.antibot;

/**
 * No field has an initialiser, so each reads 0 until something assigns it.
 */
public final class ProtocolConstants5 {
    public static int chatId;
    private static int gracePeriod;
    public static int disconnectId;
    private static int attemptCount;
    private static int bufferLimit;
    private static int chunkSize;
    private static int entryCount;
    public static int pingId;
    private static int delayTicks;
    public static int moveId;
    private static int jitterMs;
    public static int teleportId;
    public static int handshakeId;
    public static int loginId;
    private static int idleTimeout;
    private static int flushInterval;
    private static int hashSeed;
    public static int statusId;
    public static int keepAliveId;
}
