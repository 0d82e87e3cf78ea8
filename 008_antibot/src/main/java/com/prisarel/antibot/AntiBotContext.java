/*
 * Declares accessors for the plugin's collaborating components, plus four lifecycle calls: reset,
 * stop, close and flush.
 */
package com.prisarel.antibot;

public interface AntiBotContext {

    TaskScheduler5 getFile();

    PathProvider[] getEntries();

    MessageCodec getSettings();

    MessageSink4 getState();

    ServerBridge getStorage();

    NameResolver getSession();

    void reset();

    void stop();

    void close();

    void flush();
}
