/*
 * A plugin-facing facade whose default methods cast the implementing object to BotPlugin and
 * forward to its getDelegate(). It covers messaging, sessions, data folder, context, check
 * registration, project info, file cache, location and name resolver. Implementations must also be
 * BotPlugin, or each default method throws ClassCastException. Lifecycle, logger, scheduler, name,
 * loader and indexed object access are left to the implementer.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginBridge<Plugin> {

    public Plugin getPlugin();

    /**
     * Passes the sender and the varargs receivers through unchanged, so an empty receiver list
     * still reaches the delegate.
     */
    default public void sendMessage(MessageSink4 sender, MessageSink4 ... receivers) {
        ((BotPlugin)this).getDelegate().sendMessage(sender, receivers);
    }

    public MessageLogger getLogger();

    public boolean isEnabled();

    /**
     * The type T is chosen by the caller and is not checked here, so a wrong type fails with
     * ClassCastException where the result is used.
     */
    default public <T extends BotSession> T getSession() {
        return ((BotPlugin)this).getDelegate().getSession();
    }

    default public File getDataFolder() {
        return ((BotPlugin)this).getDelegate().getDataFolder();
    }

    default public AntiBotContext getContext() {
        return ((BotPlugin)this).getDelegate().getContext();
    }

    /**
     * Needs at least one check in first; any further checks come through the manifest varargs, all
     * forwarded to the delegate.
     */
    default public void register(AbstractCheck<?> first, AbstractCheck<?> ... manifest) {
        ((BotPlugin)this).getDelegate().register(first, manifest);
    }

    public void unload();

    public TaskScheduler5 getScheduler();

    public String getName();

    public AntiBotLoader getLoader();

    default public ProjectInfo getInfo() {
        return ((BotPlugin)this).getDelegate().getInfo();
    }

    default public ObjectFileCache getFileCache() {
        return ((BotPlugin)this).getDelegate().getFileCache();
    }

    public Object getObject(int index);

    default public FileLocation getLocation() {
        return ((BotPlugin)this).getDelegate().getLocation();
    }

    default public NameResolver getResolver() {
        return ((BotPlugin)this).getDelegate().getResolver();
    }
}
