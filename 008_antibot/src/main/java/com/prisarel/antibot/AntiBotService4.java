/*
 * Interface bundling lifecycle calls (enable, disable, reset, clearCache) with getters for the
 * config, storage, entries, message sinks and command handler; it defines no behavior itself.
 */
package com.prisarel.antibot;

public interface AntiBotService4 {

    void reset();

    MessageCodec getConfig();

    boolean isWhitelisted(String serviceName);

    PathProvider[] getEntries();

    void clearCache();

    MessageSink4 getLogger();

    ProjectInfo getStorage();

    MessageSink4 getMessages();

    void enable();

    void disable();

    TaskScheduler5 getCommandHandler();

}
