/*
 * Declares no-argument void operations, a boolean check on a name, and getters for the
 * collaborating objects an implementation exposes.
 */
package com.prisarel.antibot;

public interface ChannelHandler2 {

    EncodedMessage getLimits();

    void reset();

    void refresh();

    void start();

    void stop();

    void flush();

    boolean isBlocked(String name);

    DataStore getStore();

    ChatMessageType2 getState();

    PlayerRepository getConfig();

    ChatMessageType2 getSession();

    StorageLocation[] getEntries();

    MessageChannel getMetrics();

    TaskScheduler2 getQueue();

}
