/*
 * Describes a plugin whose platform-specific parts are abstract accessors (name, version, file,
 * description, storage, logger, plugin object), while the remaining calls (service, data folder,
 * server, messages, cache, scheduler, context, message sending and check dispatch) are default
 * methods that forward unchanged to the object returned by getDelegate.
 */
package com.prisarel.antibot;

import java.io.File;

public interface BotPlugin<Plugin> {
    Object getEntry(int index);

    void reload();

    boolean isEnabled();

    MessageLogger getLogger();

    /**
     * The element type T is chosen by the caller and passed straight to the delegate's own generic
     * getService.
     */
    default <T extends Packet> T getService() {
        return this.getDelegate().getService();
    }

    Plugin getPlugin();

    FileLocation getFileLocation();

    File getFile();

    PacketCodec getDescription();

    default File getDataFolder() {
        return this.getDelegate().getDataFolder();
    }

    /**
     * Every default method in this interface calls this first, so an implementation must have its
     * delegate ready before any of them is used.
     */
    UpdateWorker getDelegate();

    GuardService getStorage();

    String getName();

    default ProjectInfo getCommandManager() {
        return this.getDelegate().getCommandManager();
    }

    default NameResolver getServer() {
        return this.getDelegate().getServer();
    }

    default TaskScheduler5 getMessages() {
        return this.getDelegate().getMessages();
    }

    default ObjectFileCache getCache() {
        return this.getDelegate().getCache();
    }

    default CacheLoader getScheduler() {
        return this.getDelegate().getScheduler();
    }

    default AntiBotContext getContext() {
        return this.getDelegate().getContext();
    }

    default void sendMessage(MessageSink4 player, MessageSink4... message) {
        this.getDelegate().sendMessage(player, message);
    }

    String getVersion();

    default void dispatchChecks(AbstractCheck<?> player, AbstractCheck<?>... check) {
        this.getDelegate().dispatchChecks(player, check);
    }
}
