/*
 * Adapts a Bukkit loader to the anti-bot core. The constructor builds the event handler, the core
 * and a logger wrapper, and the lifecycle calls load, enable and disable pass straight to that
 * core. Task start, reload and stop reach the core's module only once it is loaded. The remaining
 * methods expose the loader, settings, logger and event handler to callers through the implemented
 * interfaces.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class BukkitAntiBotBootstrap implements LoaderBootstrap, CheckModule, PluginContract {

    private final BukkitLoader loader;
    private final PluginLogger logger;
    private final BukkitEventHandler eventHandler;
    final AntiBotCore core;

    /**
     * The logger is assigned last, so getPermissions() returns null to anything that reaches it
     * while AntiBotCore is still being constructed with this instance.
     */
    public BukkitAntiBotBootstrap(BukkitLoader loader, String pluginId) {
        this.loader = loader;
        eventHandler = new BukkitEventHandler(this);
        core = new AntiBotCore(pluginId, loader.getVersion(), this);
        logger = new LoggerAdapter(loader.getLogger());
    }

    private static final int DEFAULT = 0;
    /**
     * Integer.MIN_VALUE has only its top bit set, so reversing its bits leaves only the lowest bit
     * set and the id is 1.
     */
    private static int portRequestId = Integer.reverse(Integer.MIN_VALUE);

    /**
     * The length is DEFAULT (zero), so the array is always empty, but its runtime type is
     * BukkitPluginTask[].
     */
    protected PluginTask[] newTaskArray() {
        return new BukkitPluginTask[DEFAULT];
    }

    public void enable() {
        core.start2();
    }

    protected void startTasks() {
        // With no module loaded there is nothing to start, so the call does nothing; the reload
        // and stop methods below are guarded the same way.
        if (core.isModuleLoaded()) {
            core.getModule().startTasks();
        }
    }

    protected void reloadTasks() {
        if (core.isModuleLoaded()) {
            core.getModule().reloadTasks();
        }
    }

    protected void stopTasks() {
        if (core.isModuleLoaded()) {
            core.getModule().stopTasks();
        }
    }

    protected void shutdownCore() {
        if (core.isModuleLoaded()) {
            core.getModule().getServer();
        }
    }

    public void disable() {
        core.disable();
    }

    public void load() {
        core.load();
    }

    public AntiBotConfig2 getSettings() {
        // Casts whatever settings object the core holds, so a settings object of another type
        // fails here with ClassCastException.
        return (AntiBotConfig2) core.getSettings2();
    }

    public Server getServer() {
        return loader.getServer();
    }

    // Disables the plugin through Bukkit's plugin manager if it is still enabled.
    @Override
    public void reload() {
        if (isEnabled()) {
            loader.getServer().getPluginManager().disablePlugin(loader);
        }
    }

    public CoreSettings getCoreSettings() {
        return (CoreSettings)core.getMode();
    }

    @Override
    public String getIdentifier() {
        return core.pluginId;
    }

    @Override
    public File getFile() {
        return loader.getDataFolder();
    }

    @Override
    public Object getPlugin() {
        return getBukkitLoader();
    }

    @Override
    public AntiBotCore getDelegate() {
        return core;
    }

    @Override
    public ConfigView getConfigManager() {
        return getSettings();
    }

    @Override
    public PluginLogger getPermissions() {
        return logger;
    }

    @Override
    public PlatformOptions getChannel() {
        return getCoreSettings();
    }

    @Override
    public EventRegistry getStorage() {
        return eventHandler;
    }

    @Override
    public boolean isEnabled() {
        return loader.isEnabled();
    }

    public BukkitLoader getBukkitLoader() {
        return loader;
    }

    @Override
    public String getName2() {
        return core.name;
    }

    // Answers platform queries by id; only the server port is supported.
    @Override
    public Object resolve(int id) {
        // Because portRequestId is 1, resolve(1) returns the Bukkit server port boxed as an
        // Integer, and every other id yields null.
        if (id == portRequestId) {
            return getServer().getPort();
        }
        return null;
    }

    @Override
    public String toString() {
        return core.toString();
    }
}
