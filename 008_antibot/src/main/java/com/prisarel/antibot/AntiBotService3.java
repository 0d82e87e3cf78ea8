/*
 * Declares the service contract for enabling, stopping, reloading and ticking the anti-bot, with
 * accessors for its config, platform, actions, scheduler and modules.
 */
package com.prisarel.antibot;

public interface AntiBotService3 {

    void enable();

    void stop();

    void reloadConfig();

    void refresh();

    boolean hasPlugin(String name);

    PathProvider[] getPluginEntries();

    ProjectInfo getConfig();

    NameResolver getPlatform();

    MessageSink4 getActions();

    ServerBridge getScheduler();

    TaskScheduler5 getModules();

    void tick();

}
