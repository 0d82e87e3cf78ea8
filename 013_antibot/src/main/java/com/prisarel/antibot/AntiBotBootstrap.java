/*
 * Adapts a Bukkit loader to the plugin's lifecycle and wrapper interfaces. The constructor builds
 * a PluginGuard, an AntiBotBootstrap2 core and a logger adapter. load, enable and disable then
 * forward to the core's start2, enable and shutdown. Questions about the data folder, enabled
 * state and server go to the loader, while the name, display name, scheduler and session come from
 * the core. The hooks touch, onInit, onReload and onRefresh reach the core's delegate only while
 * the core reports itself enabled.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class AntiBotBootstrap implements LoaderBootstrap, PluginWrapper, DelegatingSink {

    private final AntiBotLogger logger;
    final AntiBotBootstrap2 core;
    private final BukkitLoader loader;
	/**
	 * Integer.reverse(0) is zero, so getHandles always returns an empty array.
	 */
	private static int emptyLength = Integer.reverse(0);
    private final PluginGuard listener;
	/**
	 * portKey is the only argument for which getService returns anything; any other int yields
	 * null.
	 */
	private static int portKey = 32 >>> 229 | 32 << -229;

    @Override
    public void reload() {
        // reload only disables the plugin through the server's plugin manager and does nothing if
        // the loader is already disabled; nothing here enables it again.
        if (isEnabled()) {
            loader.getServer().getPluginManager().disablePlugin(loader);
        }
    }

    @Override
    public File getDataFolder() {
        return loader.getDataFolder();
    }

    @Override
    public Object getPluginInstance() {
        return getLoader();
    }

    protected void touch() {
        if (core.isEnabled()) core.getDelegate().close();
    }

	protected DataPathProvider[] getHandles() {
		return new ConnectionProfile[emptyLength];
	}

    protected void onInit() {
        if (core.isEnabled()) core.getDelegate().onInit();
    }

    protected void onReload() {
        if (core.isEnabled()) core.getDelegate().stop();
    }

    public Server onShutdown() {
        return loader.getServer();
    }

    public void disable() {
        core.shutdown();
    }

    @Override
    public TaskScheduler2 getEventManager() {
        return getConfigHandlerImpl();
    }

    public BukkitLoader getLoader() {
        return loader;
    }

    public AntiBotBootstrap(BukkitLoader loader, String pluginName) {
        this.loader = loader;
        this.listener = new PluginGuard(this);
        // The core receives the plugin name, the loader's version and this bootstrap, so it can
        // call back through the wrapper interfaces.
        this.core = new AntiBotBootstrap2(pluginName, loader.getVersion(), this);
        this.logger = new JavaLoggerAdapter(loader.getLogger());
    }

    protected void onRefresh() {
        if (core.isEnabled()) core.getDelegate().getListener();
    }

    public PlatformScheduler getConfigHandlerImpl() {
        // The cast assumes the core's scheduler is a PlatformScheduler; any other type throws
        // ClassCastException here.
        return (PlatformScheduler) core.getScheduler();
    }

    @Override
    public String getAuthor() {
        // The author is taken from the core's plugin name, not from a separate field.
        return core.pluginName;
    }

    @Override
    public PluginInfo getEventBus() {
        return getCommandManagerImpl();
    }

    @Override
    public boolean isEnabled() {
        return loader.isEnabled();
    }

    @Override
    public Object getService(int i) {
		if (i == portKey) return onShutdown().getPort();
		return null;
    }

    @Override
    public AntiBotModule getConfig2() {
        return listener;
    }

    @Override
    public AntiBotLogger getRegistry() {
        return logger;
    }

    @Override
    public String getVersion() {
        // The reported version is the core's displayName.
        return core.displayName;
    }

    public void enable() {
        core.enable();
    }

    @Override
    public AntiBotBootstrap2 getPlatformApi() {
        return core;
    }

    @Override
    public String toString() {
        return core.toString();
    }

    public PluginChannelBridge getCommandManagerImpl() {
        // Like the scheduler cast, this throws ClassCastException if the core's session is not a
        // PluginChannelBridge.
        return (PluginChannelBridge) core.getSession();
    }

    public void load() {
        core.start2();
    }
}
