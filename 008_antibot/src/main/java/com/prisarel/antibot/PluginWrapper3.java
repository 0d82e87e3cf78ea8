/*
 * Exposes a plugin's codec, console, task scheduler, name, version and reload, while the default
 * accessors forward to the delegate of a PluginPlatform. Every default method casts this to
 * PluginPlatform, so an implementation that is not also a PluginPlatform throws ClassCastException
 * on those calls.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginWrapper3<Plugin> {

    Plugin getPlugin();

    default void sendMessage(MessageSink4 sender, MessageSink4 ... messages) {
        ((PluginPlatform) this).getDelegate().sendMessage(sender, messages);
    }

    PacketCodec getCodec();

    default File getDataFolder() {
        return ((PluginPlatform) this).getDelegate().getDataFolder();
    }

    String getName();

    GuardService getConsole();

    /**
     * Returns whatever the delegate's getScheduler yields, and getScheduler below returns the
     * delegate's getStore; the results follow the delegate's methods, not these names.
     */
    default Logger getLogger() {
        return ((PluginPlatform) this).getDelegate().getScheduler();
    }

    default DataStore getScheduler() {
        return ((PluginPlatform) this).getDelegate().getStore();
    }

    TaskScheduler5 getTaskScheduler();

    default ProjectInfo getSettings() {
        return ((PluginPlatform) this).getDelegate().getRegistry();
    }

    default NameResolver getStorage() {
        return ((PluginPlatform) this).getDelegate().getPlugin();
    }

    String getVersion();

    void reload();

}
