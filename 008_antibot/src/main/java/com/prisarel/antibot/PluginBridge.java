package com.prisarel.antibot;

import java.io.File;

public interface PluginBridge<Plugin> {

    public Plugin getPlugin();

    default public void sendMessage(MessageSink4 sender, MessageSink4 ... receivers) {
        ((PluginWrapper2)this).getDelegate().sendMessage(sender, receivers);
    }

    public MessageLogger getLogger();

    public boolean isEnabled();

    default public <T extends BotSession> T getSession() {
        return ((PluginWrapper2)this).getDelegate().getSession();
    }

    default public File getDataFolder() {
        return ((PluginWrapper2)this).getDelegate().getDataFolder();
    }

    default public AntiBotContext getContext() {
        return ((PluginWrapper2)this).getDelegate().getContext();
    }

    default public void register(AbstractCheck<?> first, AbstractCheck<?> ... manifest) {
        ((PluginWrapper2)this).getDelegate().register(first, manifest);
    }

    public void unload();

    public TaskScheduler5 getScheduler();

    public String getName();

    public AntiBotLoader getLoader();

    default public ProjectInfo getInfo() {
        return ((PluginWrapper2)this).getDelegate().getInfo();
    }

    default public ObjectFileCache getFileCache() {
        return ((PluginWrapper2)this).getDelegate().getFileCache();
    }

    public Object getObject(int index);

    default public FileLocation getLocation() {
        return ((PluginWrapper2)this).getDelegate().getLocation();
    }

    default public NameResolver getResolver() {
        return ((PluginWrapper2)this).getDelegate().getResolver();
    }
}
