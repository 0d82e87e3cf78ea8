/*
 * Contract for an anti-bot component: an address-block check, accessors for its queues, settings,
 * statistics and config, plus enable, start/stop, load/save and flush lifecycle calls.
 */
package com.prisarel.antibot;

public interface AntiBotService {

    boolean isBlocked(String address);

    Callback2 getIncomingQueue();

    Callback2 getOutgoingQueue();

    void reset();

    JsonPayloadCodec getSettings();

    BotRegistry getStatistics();

    EncryptedRecord getConfig();

    void flush();

    TaskScheduler enable(boolean firstEnable);

    void start();

    void stop();

    void load();

    void save();

    PluginDataFile[] getEntries();
}
