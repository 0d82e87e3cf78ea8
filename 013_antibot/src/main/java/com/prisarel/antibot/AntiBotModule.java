/*
 * Module contract with accessors for its components, a key check through contains2, and the
 * lifecycle calls start, stop, reset, close and flush.
 */
package com.prisarel.antibot;

public interface AntiBotModule {
    DataPathProvider[] getEntries();
    ServiceApi getStats();
    CommandRepository getCache();
    TaskScheduler2 getConfig();
    CipherBackedString getSettings();
    boolean contains2(String key);
    DataStorage getHandler();
    ProfileManager getListener();
    ServiceApi getState();

    void start();
    void stop();
    void reset();
    void close();
    void flush();
}
