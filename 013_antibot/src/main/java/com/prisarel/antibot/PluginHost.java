/*
 * Lets a plugin expose its platform services through one contract: implementations supply a few
 * accessors, above all getPlatformApi(), and most default methods forward to an accessor on that
 * object. Because the defaults call getPlatformApi() on every use, it must return a usable object
 * before any of them is called. Method names here often differ from the accessor they forward to,
 * so callers should check the target, not the name.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginHost<Plugin> {

    AntiBotModule getConfig2();

    File getDataFolder();

    /**
     * Returns the platform's getConfig() result.
     */
    default ConfigFileReader getMessages() {
        return getPlatformApi().getConfig();
    }

    void reload();

    AntiBotBootstrap2 getPlatformApi();

    SchedulerApi getEventManager();

    default ConsoleApi getScheduler() {
        return getPlatformApi().getCache();
    }

    /**
     * The first parameter makes at least one listener required; it and the varargs array go
     * unchanged to attachAll.
     */
    default void registerEvents(PluginSettings<?> listener, PluginSettings<?>... listeners) {
        getPlatformApi().attachAll(listener, listeners);
    }

    default File getWorkDirectory() {
        return getPlatformApi().getDirectory();
    }

    default <T extends BotGuardProxy> T getNativeAdapter() {
        return getPlatformApi().getDelegate();
    }

    default VersionData getServerInfo() {
        return getPlatformApi().getStorage();
    }

    default SecureStorage getStorage() {
        return getPlatformApi().getWorker();
    }

    /**
     * Like registerEvents, this needs at least one command and forwards all of them to
     * attachListeners.
     */
    default void registerCommands(ServiceApi command, ServiceApi... commands) {
        getPlatformApi().attachListeners(command, commands);
    }

    AntiBotLogger getRegistry();

    Plugin getPluginInstance();

    String getVersion();

    String getAuthor();

    boolean isEnabled();

    default ServerConfig getServerConfig() {
        return getPlatformApi().getClient();
    }

    default RuleSource getRegistryAdapter() {
        return getPlatformApi().getEntries();
    }

    PluginInfo getEventBus();

    Object getService(int id);

}
