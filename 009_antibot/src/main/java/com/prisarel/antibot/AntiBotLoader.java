/*
 * Adapts a Bukkit plugin loader to the anti-bot core. The constructor builds a PluginBridge and an
 * AntiBotCacheLoader around this object. Most getters forward either to the loader (server, data
 * folder, enabled state) or to the core (owner key and name, delegates). The four lifecycle hooks
 * act on the core's console only while core.isSecure() holds, and load, enable and disable map to
 * core.start2, core.start and core.shutdown.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class AntiBotLoader implements LoaderBootstrap, PluginWrapper, PacketForwarder {

    final AntiBotCacheLoader core;

    private final BukkitLoader loader;
    private final AntiBotLogger logger;
    private final PluginBridge bridge;

    /**
     * The bridge and core receive this before logger is assigned, so getServerInfo returns null if
     * they call it during construction. The core's version comes from the loader's getVersion.
     */
    public AntiBotLoader(BukkitLoader loader, String key, ResourceVerifier resourceVerifier) {
        this.loader = loader;
        this.bridge = new PluginBridge(this);
        this.core = new AntiBotCacheLoader(key, this.loader.getVersion(), resourceVerifier, this);
        this.logger = new LoggerAdapter2(loader.getLogger());
    }

    public BukkitLoader getScheduler() {
        return loader;
    }

    @Override
    public AntiBotCacheLoader getCore() {
        return core;
    }

    public AntiBotScheduler getConfig2() {
        // Casts the core's delegate, so a delegate of another type throws ClassCastException here
        // and in getLogger2, which returns the same object.
        return (AntiBotScheduler) core.getDelegate();
    }

    @Override
    public String getVersion() {
        return core.ownerKey;
    }

    @Override
    public String getName2() {
        return core.ownerName;
    }

    @Override
    public TaskScheduler2 getLogger2() {
        return getConfig2();
    }

    public PluginChannelRegistry getEnvironment2() {
        return (PluginChannelRegistry) core.getDelegate2();
    }

    public Server getServer2() {
        return this.loader.getServer();
    }

    @Override
    public File getFile() {
        return this.loader.getDataFolder();
    }

    protected void onStartup() {
        if (core.isSecure()) {
            core.getConsole().reset();
        }
    }

    protected void onReload() {
        if (core.isSecure()) {
            core.getConsole().start();
        }
    }

    protected void onReloadHook() {
        if (core.isSecure()) {
            core.getConsole().refresh();
        }
    }

    protected void onDisableHook() {
        if (core.isSecure()) {
            core.getConsole().stop();
        }
    }

    /**
     * The array is sized by handlerCount, which starts at 0, so it is empty. Its runtime type is
     * BotProfile[], so storing any other BootstrapArgument in it throws ArrayStoreException.
     */
    protected BootstrapArgument[] newHandlerArray() {
        return new BotProfile[handlerCount];
    }

    @Override
    public Object getPlugin() {
        return this.getScheduler();
    }

    @Override
    public void reload() {
        // Only disables the plugin through the Bukkit plugin manager, and does nothing when the
        // plugin is already disabled.
        if (this.isEnabled()) {
            loader.getServer().getPluginManager().disablePlugin(loader);
        }
    }

    @Override
    public boolean isEnabled() {
        return loader.isEnabled();
    }

    // option id that asks for the server port
    private static int portRequestId = Integer.reverse(0x80000000);

    private static int handlerCount = 0;

    @Override
    public Object getOption(int option) {
        // Integer.reverse moves the single top bit of 0x80000000 to bit 0, so portRequestId is 1.
        // Any other option returns null.
        if (option == portRequestId) {
            return this.getServer2().getPort();
        }
        return null;
    }

    @Override
    public ChannelHandler2 getConsole() {
        return bridge;
    }

    @Override
    public MessageChannel getEnvironment() {
        return getEnvironment2();
    }

    public void load() {
        core.start2();
    }

    public void enable() {
        core.start();
    }

    public void disable() {
        core.shutdown();
    }

    @Override
    public String toString() {
        return core.toString();
    }

    @Override
    public AntiBotLogger getServerInfo() {
        return this.logger;
    }
}
