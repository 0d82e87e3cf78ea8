/*
 * Describes an anti-bot plugin host. Implementors provide the plugin instance, name, version,
 * enabled state, reload, work directory and a few components directly, and return an
 * AntiBotBootstrap from getBridge. The default methods delegate to that bridge for the remaining
 * components and for registering checks and modules.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginAccess<Plugin> {

    /**
     * Returns the plugin instance
     *
     * @return plugin instance
     */
    Plugin getPlugin();

    /**
     * Each default method calls getBridge on every use, so an implementation must return a usable
     * bridge whenever these methods are called.
     */
    default MessageHandler getProtocol() {
        return getBridge().getProtocol();
    }

    default AntiBotListener getStorage() {
        return getBridge().getStorage();
    }

    default PluginLogger getEventBus() {
        return getBridge().getEventBus();
    }

    String getVersion();

    String getName();

    default TaskScheduler getSettings() {
        return getBridge().getSettings();
    }

    boolean isEnabled();

    void reload();

    File getWorkDirectory();

    default File getBaseDirectory() {
        return getBridge().getBaseDirectory();
    }

    Object getValue(int index);

    StringDecryptor getConfig2();

    BotVerifier getMessages();

    default SettingsBundle getDatabase() {
        return getBridge().getDatabase();
    }

    default ProfileData getListeners2() {
        return getBridge().getListeners();
    }

    SessionContext getSessions();

    ConnectionManager getScheduler();

    default ClassLoaderHost getCommands() {
        return getBridge().getCommands();
    }

    /**
     * T is fixed by the caller's target type and is handed through unchanged from the bridge's
     * getComponent.
     */
    default <T extends ComponentHolder> T getService() {
        return getBridge().getComponent();
    }

    /**
     * The required first argument guarantees that at least one task is passed; the rest arrive as
     * an array that may be empty.
     */
    default void registerTask(BotCheck<?> task, BotCheck<?>... more) {
        getBridge().runAll(task, more);
    }

    /**
     * Works like registerTask: at least one module is required, and the call is forwarded to the
     * bridge's runChecks.
     */
    default void registerHandler(PluginModule protectionTask, PluginModule... more) {
        getBridge().runChecks(protectionTask, more);
    }

    AntiBotBootstrap getBridge();
}
