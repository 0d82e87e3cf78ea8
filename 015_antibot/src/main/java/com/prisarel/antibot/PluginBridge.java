/*
 * Gives plugin code one facade over an AntiBotStarter: implementers supply getHandle() and a few
 * plain accessors, and every default method forwards to a getter on that handle. Default results
 * therefore depend entirely on what getHandle() returns.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginBridge<Plugin> {

    default AntiBotPlatform getSettings() {
        return getHandle().getTaskManager();
    }

    /**
     * Taking the first callback separately from the varargs means at least one callback must be
     * passed.
     */
    default void dispatch(Callback2 callback, Callback2... callbacks) {
        getHandle().attachBindings(callback, callbacks);
    }

    File getDataFolder();

    default ResultTracker getServerApi() {
        return getHandle().getConfig();
    }

    AntiBotLogger getScheduler();

    BotCheckEngine getListeners();

    default CheckStatus getLogger() {
        return getHandle().getPolicy();
    }

    ClassSession getCommands();

    void reload();

    boolean isEnabled();

    Plugin getPlugin();

    TaskScheduler setActive(boolean enabled);

    default FileCache getPermissions() {
        return getHandle().getSession();
    }

    String getName();

    Object getOption(int index);

    default void attachComponents(SenderRef<?> sender, SenderRef<?>... rest) {
        getHandle().attachComponents(sender, rest);
    }

    /**
     * The caller's inferred T is passed through unchanged from getLoadedModule; no check happens
     * here.
     */
    default <T extends ForwardingWrapper> T getService() {
        return getHandle().getLoadedModule();
    }

    default BotWorker getMessages() {
        return getHandle().getConfigStore();
    }

    /**
     * Every default method calls this afresh on each use, and nothing in the interface caches the
     * result.
     */
    AntiBotStarter getHandle();

    default ClassChecker getServerInfo() {
        return getHandle().getRegistry();
    }

    String getVersion();

    default ClassRegistry getConnectionFactory() {
        return getHandle().getResources();
    }

    default File getConfigFile() {
        return getHandle().getDirectory();
    }

}
