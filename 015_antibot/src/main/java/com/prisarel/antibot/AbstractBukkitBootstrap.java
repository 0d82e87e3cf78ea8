/*
 * Adapts a Bukkit loader plugin to the anti-bot core. The constructor builds a check adapter, an
 * AntiBotStarter core and a logger that wraps the loader's logger. load, enable and disable
 * forward to the core's load, runCheck and shutdown, while the protected start, stop, unload and
 * reload helpers act on the loaded module only after core.isLoaded() is true, and do nothing
 * before that. Version and name come from the core; the enabled state, data folder and server come
 * from the loader. Subclasses supply the command data files.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;

/**
 * Abstract base bootstrap for Bukkit platforms.
 */
public abstract class AbstractBukkitBootstrap implements LoaderBootstrap, PluginBridge, Forwarder {

    // option id that getOption answers with the server port
    private static int PORT_KEY = Integer.reverse(Integer.MIN_VALUE);

    final AntiBotStarter core;

    private final BukkitLoader loader;
    private final AntiBotLogger logger;
    private final BukkitCheckAdapter adapter;

    public AbstractBukkitBootstrap(BukkitLoader loader,
                                   String version,
                                   BootstrapRegistry registry) {
        this.loader = loader;
        // The adapter receives this bootstrap before core and logger are assigned, so both still
        // read as null if the adapter uses them from its constructor.
        this.adapter = new BukkitCheckAdapter(this);
        // The core gets the version passed in, the loader's own version, the registry and this
        // bootstrap, while the logger field is still unset.
        this.core = new AntiBotStarter(version, loader.getVersion(), registry, this);
        this.logger = new JavaLoggerAdapter(loader.getLogger());
    }

    protected abstract PluginDataFile[] getCommands();

    /**
     * Each lifecycle helper checks isLoaded first, because getLoadedModule is only used once a
     * module has been loaded.
     */
    protected void stopCore() {
        if (core.isLoaded()) {
            core.getLoadedModule().stop();
        }
    }

    public void load() {
        core.load();
    }

    public void enable() {
        core.runCheck();
    }

    protected void startCore() {
        if (core.isLoaded()) {
            core.getLoadedModule().start();
        }
    }

    protected void unloadCore() {
        if (core.isLoaded()) {
            core.getLoadedModule().unload();
        }
    }

    public void disable() {
        core.shutdown();
    }

    protected void reloadCore() {
        if (core.isLoaded()) {
            core.getLoadedModule().reload();
        }
    }

    @Override
    public String getVersion() {
        // Reports the core's module name, not the loader's version string.
        return core.moduleName;
    }

    @Override
    public String getName() {
        return core.hostName;
    }

    public StringDecoderD getPlugin() {
        // An unchecked downcast: if the core's module info is not a StringDecoderD, this throws
        // ClassCastException.
        return (StringDecoderD) core.getModuleInfo();
    }

    @Override
    public ClassSession getPluginHolder() {
        return getPlugin();
    }

    public BukkitLoader getLoader() {
        return loader;
    }

    @Override
    public Object getPlatform() {
        return getLoader();
    }

    @Override
    public boolean isEnabled() {
        return loader.isEnabled();
    }

    @Override
    public AntiBotStarter source() {
        return core;
    }

    @Override
    public BotCheckEngine getAdapter() {
        return adapter;
    }

    @Override
    public AntiBotLogger getLogger() {
        return logger;
    }

    @Override
    public Object getOption(int option) {
        // Integer.reverse moves Integer.MIN_VALUE's single top bit to bit 0, so PORT_KEY is 1.
        // Option 1 returns the server port and every other option returns null.
        if (option == PORT_KEY) {
            return getServerApi().getPort();
        }
        return null;
    }

    @Override
    public TaskScheduler setActive(boolean activate) {
        return core.selectHandle(activate);
    }

    @Override
    public void disablePlugin() {
        // An already disabled loader is left alone, so the plugin manager is only asked to disable
        // a running plugin.
        if (!isEnabled()) {
            return;
        }

        PluginManager manager = loader.getServer().getPluginManager();
        manager.disablePlugin(loader);
    }

    @Override
    public File getDataFolder() {
        return loader.getDataFolder();
    }

    public Server getServerApi() {
        return loader.getServer();
    }

    @Override
    public String toString() {
        return core.toString();
    }
}
