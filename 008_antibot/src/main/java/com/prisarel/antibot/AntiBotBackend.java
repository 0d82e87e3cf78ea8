/*
 * Declares the contract an anti-bot backend exposes: lifecycle operations, plugin lookup and
 * config reload, plus accessors for its scheduler, codec, platform and action sinks.
 */
package com.prisarel.antibot;

public interface AntiBotBackend {

    MessageSink4 getActions();

    ServerBridge getScheduler();

    MessageCodec getChannels();

    void start();

    NameResolver getPlatform();

    void stopAll();

    boolean hasPlugin(String name);

    PathProvider[] getPluginEntries();

    void reloadConfig();

    void tick();

    MessageSink4 getActionHandler();

    TaskScheduler5 getModules();

}
