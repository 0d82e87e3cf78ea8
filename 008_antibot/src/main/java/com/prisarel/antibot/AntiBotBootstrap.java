/*
 * Wraps a Bukkit loader and forwards the plugin lifecycle (load, enable, disable) to an
 * AntiBotLoader core built in the constructor. Getters for the name, directory, settings and data
 * access read from the core, while the server, data folder and enabled state come from the loader.
 * The protected hooks act on the core's handler only after the core reports it is loaded.
 * Disabling runs the core's shutdown and then cancels every scheduler task owned by the loader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class AntiBotBootstrap implements LoaderBootstrap, ResultDelegate, BotPlugin {

    final AntiBotLoader core;
    final AntiBotPlugin2 bridge;
    final MessageLogger filter;
    /**
     * Integer.reverse(0) is 0, so createModules always returns an empty array.
     */
    static int moduleCount = Integer.reverse(0);

    final BukkitLoader loader;

    /**
     * The array's runtime type is GuardEntry[], so storing any other PathProvider would throw
     * ArrayStoreException; at length 0 nothing can be stored.
     */
    protected PathProvider[] createModules() {
        return new GuardEntry[moduleCount];
    }

    /**
     * The bridge and the core both receive this bootstrap; the core also gets the platform string
     * and the loader's version, and the filter wraps the loader's logger.
     */
    public AntiBotBootstrap(BukkitLoader loader, String platform) {
        this.loader = loader;
        this.bridge = new AntiBotPlugin2(this);
        this.core = new AntiBotLoader(platform, loader.getVersion(), this);
        this.filter = new PluginLogger5(loader.getLogger());
    }

    public void enable() {
        core.onEnable();
    }

    public void load() {
        core.onLoad();
    }

    @Override
    public GuardService getBridge() {
        return bridge;
    }

    /**
     * Each hook checks core.isLoaded() first, so a call before the core loads does nothing.
     */
    protected void onPreLoad() {
        if (core.isLoaded())
            core.getHandler().getDomainRepository();
    }

    protected void onStart() {
        if (core.isLoaded())
            core.getHandler().stop();
    }

    protected void onShutdown() {
        if (core.isLoaded())
            core.getHandler().flush();
    }

    protected void onReload() {
        if (core.isLoaded())
            core.getHandler().reload();
    }

    public Server getServer() {
        return loader.getServer();
    }

    @Override
    public String getName() {
        return core.displayName;
    }

    @Override
    public String getDirectory() {
        return core.identifier;
    }

    @Override
    public String toString() {
        return core.toString();
    }

    public BukkitLoader getLoader() {
        return loader;
    }

    @Override
    public Object getPluginInstance() {
        return getLoader();
    }

    @Override
    public AntiBotLoader getDelegate() {
        return core;
    }

    @Override
    public TaskScheduler5 getDataAccess() {
        return getDataAccessImpl();
    }

    @Override
    public boolean isEnabled() {
        return loader.isEnabled();
    }

    /**
     * The check means a plugin that is already disabled is never passed to disablePlugin again.
     */
    @Override
    public void disableIfEnabled() {
        if (isEnabled())
            loader.getServer().getPluginManager().disablePlugin(loader);
    }

    @Override
    public PacketCodec getServerConfig() {
        return getSettings();
    }

    /**
     * The core shuts down first, then any tasks still scheduled under the loader are cancelled,
     * including ones onDisable left running.
     */
    public void disable() {
        core.onDisable();
        loader.getServer().getScheduler().cancelTasks(loader);
    }

    /**
     * Rotation worked out: 8 >>> (67 & 31 = 3) is 1, and 8 << (-67 & 31 = 29) overflows to 0, so
     * portIndex is 1.
     */
    static int portIndex = 8 >>> 67 | 8 << ~67 + 1;

    @Override
    public Object getValue(int key) {
        // getValue(1) returns the server port boxed as an Integer, and any other key returns null.
        return key == portIndex ? getServer().getPort() : null;
    }

    @Override
    public File getDataFolder() {
        return loader.getDataFolder();
    }

    @Override
    public MessageLogger getFilter() {
        return filter;
    }

    /**
     * This cast throws ClassCastException if the core's data access is not a BukkitTaskFactory;
     * getDataAccess relies on it.
     */
    public BukkitTaskFactory getDataAccessImpl() {
        return (BukkitTaskFactory) core.getDataAccess();
    }

    public ChannelRegistrar3 getSettings() {
        return (ChannelRegistrar3) core.getSettings();
    }

}
