/*
 * Gives access to a plugin instance of type Plugin and the services around it. Implementors supply
 * identity, state, files, scheduling and the AntiBotLauncher. Many getters and both registration
 * methods are default methods that forward to that launcher on every call. getLauncher must
 * therefore return a usable launcher before any default method is used.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginAccess<Plugin> {

    default PlayerLookup getConfig2() {
        return getLauncher().getConfig();
    }

    default PlayerProfile getServer() {
        return getLauncher().getChecker();
    }

    default CallSiteStrings getExecutor() {
        return getLauncher().getSession();
    }

    String getName2();

    boolean isEnabled();

    default ResourceVerifier getCommands() {
        return getLauncher().getExecutor();
    }

    /**
     * The first listener and the varargs array are forwarded separately, so at least one listener
     * is always supplied.
     */
    default void registerListener(ObjectConsumer compatListener, ObjectConsumer... compatListeners) {
        getLauncher().attachAll(compatListener, compatListeners);
    }

    void reload();

    default ConfigReader2 getCache() {
        return getLauncher().getWorker();
    }

    Object getEntry(int id);

    PacketChannel getManager();

    default AntiBotCacheLoader getServerInfo() {
        return getLauncher().getCacheStore();
    }

    default <T extends DelegatingProxy> T getHandler() {
        return getLauncher().getProxy();
    }

    /**
     * The data folder is the launcher's cache directory, unlike getConfigFile, which each
     * implementor provides.
     */
    default File getDataFolder() {
        return getLauncher().getCacheDir();
    }

    AntiBotPlugin getLanguage();

    String getVersion();

    AntiBotLogger getPermissions();

    Plugin getPlugin();

    AntiBotLauncher getLauncher();

    TaskScheduler getScheduler();

    /**
     * As with registerListener, the first hook and the rest are passed separately to the launcher.
     */
    default void registerHook(AbstractCheck<?> hook, AbstractCheck<?>... hooks) {
        getLauncher().attachPlugins(hook, hooks);
    }

    File getConfigFile();

    default AntiBotMessage getDatabase() {
        return getLauncher().getBackend();
    }
}
