/*
 * Gives plugin classes shared accessors. Every default method casts the implementing object to
 * BotPlugin and forwards to its delegate, so an implementer that is not a BotPlugin fails with
 * ClassCastException on those calls. Implementers still supply the abstract members themselves.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginBridge4<Plugin> {

    Plugin getPlugin();

    default void sendMessage(MessageSink4 player, MessageSink4... messages) {
        ((BotPlugin)this).getDelegate().sendMessage(player, messages);
    }

    /**
     * Returns whatever the delegate's getLogger yields, not a storage lookup, despite the name.
     */
    default <T extends DelegatingPlugin> T getStorage() {
        return ((BotPlugin)this).getDelegate().getLogger();
    }

    default File getDataFolder() {
        return ((BotPlugin)this).getDelegate().getDataFolder();
    }

    File getJarFile();

    default AntiBotContext getSettings() {
        return ((BotPlugin)this).getDelegate().getStorage();
    }

    void reload();

    default CacheLoader getLogger() {
        return ((BotPlugin)this).getDelegate().getScheduler();
    }

    String getName();

    FileUpdater getScheduler();

    default NameResolver getDatabase() {
        return ((BotPlugin)this).getDelegate().getPlugin();
    }

}
