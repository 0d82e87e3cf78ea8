/*
 * Contract of no-argument actions and component getters, defining signatures only and leaving call
 * order and behavior to implementers.
 */
package com.prisarel.antibot;

public interface ServerBridge {
    void flush();

    TaskScheduler2 getSettings();

    ConfigAccessor getSessions();

    void reset();

    void clearCache();

    void load();

    /**
     * Takes an address string, with the matching rule left to implementations.
     */
    boolean isBlocked(String address);

    PlayerLookup getPlayers();

    ChatMessageType2 getQueue();

    void start();

    CipherStrings getListener();

    ChatMessageType2 getPendingQueue();

    FileStorage[] getEntries();

    MessageHandler getStatistics();
}
