/*
 * Bridges a Bukkit loader to the anti-bot launcher: the constructor builds an AntiBotCore, an
 * AntiBotLauncher and a logger adapter, and the lifecycle methods load, enable and disable hand
 * off to the launcher. The protected hooks postEnable, preDisable, preReload and tickRuntime reach
 * the launcher's proxy only while the launcher reports itself enabled. The remaining accessors
 * expose the loader's server, data folder and enabled state, and the launcher's name, label,
 * registry and handler, some of them cast to narrower types.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class AntiBotPlugin2 implements LoaderBootstrap, PluginAccess, PacketForwarder {

    private final AntiBotCore handler;
    private final BukkitLoader bukkitLoader;
    private final AntiBotLogger logger;
    final AntiBotLauncher core;

    public AntiBotPlugin2(BukkitLoader bukkitLoader, String labelName, ResourceVerifier manager) {
        this.bukkitLoader = bukkitLoader;
        // AntiBotCore receives this before core and logger are assigned, so anything it reads from
        // this during its own construction sees those fields as null.
        this.handler = new AntiBotCore(this);
        this.core = new AntiBotLauncher(labelName, bukkitLoader.getVersion(), manager, this);
        this.logger = new LoggerAdapter(bukkitLoader.getLogger());
    }

    public void load() {
        core.start2();
    }

    public void enable() {
        core.connect();
    }

    /**
     * The enabled check keeps the hook from reaching the proxy when the launcher did not come up,
     * for example after a failed connect in enable.
     */
    protected void postEnable() {
        if (core.isEnabled()) {
            core.getProxy().postEnable();
        }
    }

    public void disable() {
        core.shutdown();
    }

    protected void preDisable() {
        if (core.isEnabled()) {
            core.getProxy().preDisable();
        }
    }

    @Override
    public void reload() {
        // Only disables the plugin through Bukkit's plugin manager; nothing here enables it again,
        // and an already disabled loader is left alone.
        if (isEnabled()) {
            bukkitLoader.getServer().getPluginManager().disablePlugin(bukkitLoader);
        }
    }

    protected void preReload() {
        if (core.isEnabled()) {
            core.getProxy().preReload();
        }
    }

    @Override
    public File getConfigFile() {
        return bukkitLoader.getDataFolder();
    }

    @Override
    public AntiBotLauncher getDelegate() {
        return core;
    }

    @Override
    public AntiBotModule getLanguage() {
        return handler;
    }

    @Override
    public PacketChannel getManager() {
        return getSettingsManager();
    }

    @Override
    public Object getPlugin() {
        return getBukkitLoader();
    }

    @Override
    public AntiBotLogger getPermissions() {
        return logger;
    }

    /**
     * Throws ClassCastException if the launcher's registry is not a ChannelRegistrar3; getManager
     * inherits this.
     */
    public ChannelRegistrar3 getSettingsManager() {
        return (ChannelRegistrar3) core.getRegistry();
    }

    // evaluates to 1
    private static int PORT_KEY = (128 >>> 199 | 128 << ~199 + 1) & ~0;

    private static int ZERO = Integer.reverse(0);

    /**
     * Only PORT_KEY is recognised and yields the server's port; every other key returns null.
     */
    @Override
    public Object getEntry(int key) {
        if (key == PORT_KEY) {
            return getServer().getPort();
        }
        return null;
    }

    @Override
    public String getVersion() {
        return core.cacheName;
    }

    public Server getServer() {
        return bukkitLoader.getServer();
    }

    /**
     * ZERO is 0, since reversing the bits of zero gives zero, so this always returns an empty
     * array whose runtime type is ServerEntry2[].
     */
    protected DataFileSource[] createEmptyArray() {
        return new ServerEntry2[ZERO];
    }

    @Override
    public boolean isEnabled() {
        return bukkitLoader.isEnabled();
    }

    @Override
    public String getName2() {
        return core.label;
    }

    public BukkitLoader getBukkitLoader() {
        return bukkitLoader;
    }

    /**
     * Like getSettingsManager, this cast fails with ClassCastException if the launcher's handler
     * is of another type.
     */
    public SchedulerAdapter getCoreApi() {
        return (SchedulerAdapter) core.getHandler();
    }

    @Override
    public TaskScheduler getScheduler() {
        return getCoreApi();
    }

    @Override
    public String toString() {
        return core.toString();
    }

    protected void tickRuntime() {
        if (core.isEnabled()) {
            core.getProxy().tickRuntime();
        }
    }
}
