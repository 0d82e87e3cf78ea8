/*
 * Lists what the hosting proxy exposes to the plugin: start, stop, reload, tick and flush,
 * permission checks, and its settings, paths, logger, cache, environment and config.
 */
package com.prisarel.antibot;

public interface ProxyApi {
    public void start();

    public MessageCodec getSettings();

    public boolean hasPermission(String permission);

    public PathProvider[] getPaths();

    public void reload();

    public MessageSink4 getLogger();

    public NameResolver getCache();

    public ProjectInfo getEnvironment();

    public void stop();

    public void flush();

    public void tick();

    public ServerBridge getConfig();
}
