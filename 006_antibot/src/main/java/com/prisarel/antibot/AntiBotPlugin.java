/*
 * Declares the contract of the anti-bot plugin: lifecycle (enable, disable, refresh, reloads),
 * accessors for its logger, profiles, configuration and server objects, and a per-nickname block
 * check.
 */
package com.prisarel.antibot;

public interface AntiBotPlugin {

    void enable();

    void disable();

    void refresh();

    void clearCache();

    void reloadConfig();

    PluginLogger getPluginLogger();

    ProfileSource[] getProfiles();

    ServerInfoData getInfoData();

    ConfigAccessor getConfigAccessor();

    ServerManager getServerManager();

    ServerManager getServerController();

    boolean isBlocked(String nickname);

    ConsoleInfo getConsoleInfo();

    PluginHandle getPluginHandle();
}
