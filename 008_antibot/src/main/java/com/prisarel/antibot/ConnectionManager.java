/*
 * Declares start, stop and reset lifecycle calls, a key check against stored entries, and
 * accessors that return collaborating objects.
 */
package com.prisarel.antibot;

public interface ConnectionManager {

    PacketCodec getSettings();
    boolean hasEntry(String key);
    PathProvider[] getEntries();
    void reset();
    NameResolver getHandler();
    MessageSink4 getListeners();
    void start();
    void stop();
    ServerBridge getProtocol();
    TaskScheduler5 getConfigStore();
}
