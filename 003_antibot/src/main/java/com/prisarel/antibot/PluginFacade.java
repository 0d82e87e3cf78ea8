/*
 * Describes a plugin front end. Each implementation supplies a small set of its own values, while
 * the default methods forward every other lookup and registration to the object returned by
 * getCore.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginFacade<Plugin> {

    Plugin getPlugin();

    JsonFrameCodec getLogger();

    boolean isReady();

    File getDataFile();

    void reload();

    Object getOption(int index);

    String getName2();

    String getVersion();

    TaskScheduler setEnabled(boolean enabled);

    /**
     * Like every default method here, this calls getCore on each use, so getCore must not return
     * null once these methods are called.
     */
    default ConnectionController getScheduler() {
        return getCore().getScheduler();
    }

    CallSiteStrings getCore();

    default UserRegistry getConfigFile() {
        return getCore().getConfigFile();
    }

    default AntiBotLogger getSettings() {
        return getCore().getSettings();
    }

    default BotApiExecutor getLang() {
        return getCore().getLang();
    }

    ConfigOptions getDatabase();

    default BotResourceVerifier getStats() {
        return getCore().getStats();
    }

    default File getDataFolder() {
        return getCore().getDataFolder();
    }

    /**
     * The type T is chosen by the caller and is not checked here, so a wrong choice fails only
     * when the result is used.
     */
    default <T extends CoreModule> T getModule() {
        return getCore().getModule();
    }

    default void attachAll(PlayerHandle handler, PlayerHandle... handlers) {
        getCore().attachAll(handler, handlers);
    }

    WebhookApiProvider getConfig3();

    default BotCheckLoader getData() {
        return getCore().getData();
    }

    default LoaderInstaller getListeners2() {
        return getCore().getListeners2();
    }

    default void registerHandlers(AbstractTextLookup<?> handler, AbstractTextLookup<?>... handlers) {
        getCore().registerHandlers(handler, handlers);
    }
}
