/*
 * A plugin handle whose default methods forward console, config, data folder, command map,
 * permissions, server, listener, scheduler, logging, messaging and listener registration to the
 * AntiBotCacheLoader returned by getDelegate. File, version, environment, settings, cache,
 * options, name, enabled state and reload are left to each implementation.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginWrapper<Plugin> {

    default ChannelHandler2 getConsole() {
        return getDelegate().getConsole();
    }

    default CacheLoader getConfig3() {
        return getDelegate().getConfig3();
    }

    default void sendMessage(ThrottledCheck<?> check, ThrottledCheck<?>... checks) {
        getDelegate().sendMessage(check, checks);
    }

    default File getDataFolder() {
        return getDelegate().getDataFolder();
    }

    File getFile();

    default EncodedMessage getCommandMap() {
        return getDelegate().getCommandMap();
    }

    String getVersion();

    default ResourceVerifier getPermissions() {
        return getDelegate().getPermissions();
    }

    /**
     * The caller's target type fixes T, and the delegate's result is returned without a check
     * here.
     */
    default <T extends DelegatingProxy> T getServer() {
        return getDelegate().getServer();
    }

    MessageChannel getEnvironment();

    EncryptedFileCache getSettings();

    boolean isEnabled();

    Plugin getPlugin();

    default PlayerRepository getListener() {
        return getDelegate().getListener();
    }

    FileRoot getCache();

    Object getOption(int query);

    String getName2();

    default CacheFileSync getScheduler() {
        return getDelegate().getScheduler();
    }

    AntiBotLogger getServerInfo();

    default TaskScheduler2 getLogger2() {
        return getDelegate().getLogger2();
    }

    default void registerListener(ChatMessageType2 type, ChatMessageType2... types) {
        getDelegate().registerListener(type, types);
    }

    /**
     * Every default method calls this on each use, so it must return a non-null delegate before
     * any of them is invoked.
     */
    AntiBotCacheLoader getDelegate();

    void reload();
}
