/*
 * A plugin-side view of the antibot, parameterized by the platform's plugin type. Every default
 * method forwards to the object returned by getServer, often under another name (getSettings
 * returns getListener, getScheduler returns getContext, getVersion returns getSession).
 * Implementers therefore supply getServer and the remaining abstract methods, and the defaults
 * follow whatever getServer returns.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginFacade<Plugin> {

    default GuardConfig getSettings() {
        return getServer().getListener();
    }

    /**
     * The first check is a separate parameter, so at least one check must always be passed.
     */
    default void registerChecks(AbstractBotCheck<?> check, AbstractBotCheck<?>... otherChecks) {
        getServer().attachListeners(check, otherChecks);
    }

    TaskScheduler2 withDebug(boolean b);

    ProxyFacade getConsole();

    AntiBotConstants getServer();

    default EncryptedConfig getScheduler() {
        return getServer().getContext();
    }

    default AccountManager getConfig2() {
        return getServer().getSettings();
    }

    default ConfigHolder getVersionInfo() {
        return getServer().getConfig();
    }

    void reload();

    default AntiBotLibraryLoader getEventBus() {
        return getServer().getEnvironment();
    }

    default void attachHooks(Sink one, Sink... several) {
        getServer().attachHooks(one, several);
    }

    default File getDataFolder() {
        return getServer().getDataFolder();
    }

    File getJarFile();

    /**
     * T is inferred at the call site, and no type check happens here, so a wrong expected type
     * fails where the result is used.
     */
    default <T extends ProxyBot> T getPluginAs() {
        return getServer().getPluginAs();
    }

    Object lookup(int i);

    default AntiBotComponent getComponent() {
        return getServer().getComponent();
    }

    boolean isRunning();

    default PlatformApi getVersion() {
        return getServer().getSession();
    }

    String getName2();

    PacketChannel getDescription();

    String getAuthor();

    AntiBotLogger getCommandManager();

    Plugin getPluginInstance();
}
