/*
 * Wraps a Bukkit loader and answers the plugin's facade interfaces, mostly by handing calls to a
 * CallSiteStrings core built in the constructor. The core gets the plugin name, the loader's
 * version, the fallback config and this object; getName2, getVersion and toString read it back.
 * The load, enable and disable methods call start2, runCheck and shutdown on the core. The four
 * on-hooks forward to core.getCore() only when the core reports custom mode. Several getters
 * return objects unlike their names: getSettings gives the logger adapter, getLogger the cast
 * session, getScheduler the PluginBridge and getDatabase the loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public abstract class AntiBotPlugin2 implements LoaderBootstrap, PluginFacade, Forwarder {

    /**
     * Int shifts use only the low five bits of the distance, so 1 >>> 64 is 1, and 1 << (~64 + 1),
     * that is 1 << -64, is also 1; portCode is therefore 1.
     */
    private static int portCode = 1 >>> 64 | 1 << ~64 + 1;

    private final BukkitLoader loader;
    final CallSiteStrings core;
    private final PluginBridge listeners;
    private final LoggerAdapter logger;

    public AntiBotPlugin2(BukkitLoader loader,
                          String name,
                          PluginConfig fallbackConfig) {
        this.loader = loader;
        this.listeners = new PluginBridge(this);
        // The version is read from the loader once, here, and later served from core.version.
        this.core = new CallSiteStrings(name, loader.getVersion(), fallbackConfig, this);
        this.logger = new BukkitLoggerAdapter(loader.getLogger());
    }

    @Override
    public TaskScheduler setEnabled(boolean enabled) {
        return core.selectTasks(enabled);
    }

    @Override
    public String getName2() {
        return core.name;
    }

    @Override
    public String toString() {
        return core.toString();
    }

    public BukkitLoader getDatabase() {
        return loader;
    }

    protected abstract DataFileSource[] getModules();

    protected void onShutdown() {
        if (this.core.isCustomMode()) {
            this.core.getCore().onShutdown();
        }
    }

    public void enable() {
        this.core.runCheck();
    }

    public void load() {
        this.core.start2();
    }

    protected void onStartup() {
        if (this.core.isCustomMode()) {
            this.core.getCore().onStartup();
        }
    }

    @Override
    public String getVersion() {
        return core.version;
    }

    @Override
    public Object getPlugin() {
        return getDatabase();
    }

    @Override
    public Object getOption(int option) {
        // Only option 1, the value of portCode, yields the server port; every other number returns
        // null.
        if (option == portCode) {
            return getServer().getPort();
        }
        return null;
    }

    @Override
    public File getDataFile() {
        return this.loader.getDataFolder();
    }

    protected void onRestart() {
        if (this.core.isCustomMode()) {
            this.core.getCore().onRestart();
        }
    }

    public void disable() {
        this.core.shutdown();
    }

    @Override
    public void reload() {
        // Reload only disables the plugin through Bukkit's plugin manager while the loader is
        // enabled, and does nothing otherwise.
        if (isReady()) {
            this.loader.getServer().getPluginManager().disablePlugin(this.loader);
        }
    }

    public PluginChannelManager getAntiBotCore() {
        // The cast throws ClassCastException if the session is not a PluginChannelManager;
        // getLogger returns this same object.
        return (PluginChannelManager) this.core.getSession();
    }

    @Override
    public LoggerAdapter getSettings() {
        return this.logger;
    }

    @Override
    public CallSiteStrings getCore() {
        return this.core;
    }

    protected void onStop() {
        if (this.core.isCustomMode()) {
            this.core.getCore().onStop();
        }
    }

    @Override
    public JsonFrameCodec getLogger() {
        return getAntiBotCore();
    }

    @Override
    public boolean isReady() {
        return this.loader.isEnabled();
    }

    @Override
    public ConnectionController getScheduler() {
        return this.listeners;
    }

    public Server getServer() {
        return this.loader.getServer();
    }
}
