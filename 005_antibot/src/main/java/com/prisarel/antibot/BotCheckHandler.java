/*
 * Declares what an anti-bot check exposes: a blocked-name test, start, stop and reset, join, leave
 * and tick hooks, and accessors for related state objects.
 */
package com.prisarel.antibot;

public interface BotCheckHandler {

    boolean isBlocked(String name);

    Dispatcher getConnectionState();

    BotProfile getProtocolHandler();

    PayloadCodec2 getSessionTracker();

    Dispatcher getBackupState();

    void reset();

    StorageConfig[] getEvents();

    TaskScheduler2 withEnabled(boolean enabled);

    ProfileRegistry getConfig();

    void onJoin();

    void onLeave();

    void onTick();

    void start();

    void stop();
}
