/*
 * Facade over a platform plugin that exposes its plugin object, data folder, name, enabled state,
 * reload and several services. Every default method forwards to the AntiBotContext returned by
 * getStorage, so getStorage must return a ready context before any of them is used.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginFacade<Plugin> {

    Plugin getPlugin();

    File getDataFolder();

    boolean isEnabled();

    /**
     * The first recipient is separate from the varargs, so every call passes at least one.
     */
    default void dispatch(MessageSink4 recipient, MessageSink4... recipients) {
        getStorage().dispatch(recipient, recipients);
    }

    default void broadcast(AbstractCheck<?> command, AbstractCheck<?>... commands) {
        getStorage().broadcast(command, commands);
    }

    default CacheLoader getCommands() {
        return getStorage().getCommands();
    }

    default ProjectInfo getApi() {
        return getStorage().getInfo();
    }

    String getName();

    default ObjectFileCache getBackend() {
        return getStorage().getFileCache();
    }

    default PluginModule getModule() {
        return getStorage().getModule();
    }

    Object lookup(int operation);

    default NameResolver getNetwork() {
        return getStorage().getNetwork();
    }

    AntiBotContext getStorage();

    default <T extends DelegatingPlugin> T getServer() {
        return getStorage().getStorage();
    }

    void reload();

    FileUpdater getCore();

    MessageLogger getConfig();

    TaskScheduler5 getPlayers();
}
