/*
 * Defines the platform abstraction through which the anti-bot code talks to its host plugin.
 * Implementors supply getTarget2 plus the abstract accessors: name, prefix, codec, bot guard,
 * logger, plugin file, indexed get, scheduler, plugin object, enabled state and disable. Most
 * default methods forward straight to the AntiBotCore returned by getTarget2, so that core must be
 * available before they are called.
 */
package com.prisarel.antibot;

import java.io.File;

public interface AntiBotPlatform<Plugin> {

    String getPluginName();

    String getPrefix();

    /**
     * Returns the core's cache; the method name differs from the core method it calls.
     */
    default FileBackedStore getSettingsView() {
        return getTarget2().getCache();
    }

    default VersionInfo getDefaults() {
        return getTarget2().getSession();
    }

    AntiBotCore getTarget2();

    /**
     * Taking one required argument before the varargs forces callers to pass at least one
     * provider.
     */
    default void registerCommands(CommandProvider<?> command, CommandProvider<?> ... commands) {
        getTarget2().registerCommands(command, commands);
    }

    default void registerListeners(ListenerFactory listener, ListenerFactory ... listeners) {
        getTarget2().registerListeners(listener, listeners);
    }

    /**
     * The caller's assignment decides T, so the compiler does not check the type here.
     */
    default <T extends DelegatingPlayerHandle>  T getModuleInstance() {
        return getTarget2().getModuleInstance();
    }

    default ClassLoaderFactory getModuleLogger() {
        return getTarget2().getModuleLogger();
    }

    default BotBootstrap getState() {
        return getTarget2().getState();
    }

    CompressedJsonCodec getCodec();

    default UserRegistry getModuleLoader() {
        return getTarget2().getModuleLoader();
    }

    BotGuard getBotGuard();

    default EventBus getSessionRef() {
        return getTarget2().getSessionRef();
    }

    default File getDataFile() {
        return getTarget2().getDataFile();
    }

    BotLogger getLogger();

    File getPluginFile();

    Object get(int index);

    void disable();

    TaskScheduler getScheduler(boolean debug);

    Plugin getPlugin();

    default ResourceLoader getConfig() {
        return getTarget2().getConfig();
    }

    boolean isEnabled();
}
