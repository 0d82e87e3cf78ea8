/*
 * Adapts a Bukkit plugin loader to a shared core. The constructor wraps the BukkitLoader, then
 * builds a PluginGuard helper, the AntiBotConstants core (passing itself as delegate) and a
 * console logger adapter. The load, enable and disable calls forward straight to the core. The
 * onEnable, onReload, onDisable and onStop hooks reach the core's primary handler only when the
 * core reports an owner. Server, data folder, enabled state and plugin instance all come from the
 * wrapped BukkitLoader.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class AntiBotLoader implements LoaderBootstrap, PluginDelegate, WriterDelegate {
    final AntiBotConstants core;
    private final BukkitLoader bukkitLoader;
    private final PluginGuard helper;
    private final ConsoleLogger logger;
    /**
     * Returns an empty PluginRequirement array typed as Requirement[], so no requirements are
     * declared.
     */
    protected Requirement[] addReq() {
        return new PluginRequirement[
                0
                ];
    }

    @Override
    public TaskScheduler setActive(boolean active) {
        return core.setActive(active);
    }

    @Override
    public void reload() {
        // Disabling goes through the server's plugin manager and only happens while the plugin is
        // enabled; the method does nothing further.
        if (isEnabled()) {
            bukkitLoader.getServer().getPluginManager().disablePlugin(bukkitLoader);
        }
    }

    public void load() {
        core.start2();
    }

    @Override
    public String getVersion() {
        return core.version;
    }

    @Override
    public Object lookup(int i) {
        // key 1 selects the server port
        if (i ==
                1
        ) {
            return getServer2().getPort();
        }
        // Any key other than 1 yields null.
        return null;
    }

    public void enable() {
        core.enable();
    }

    @Override
    public String getName2() {
        return core.name;
    }

    public void disable() {
        core.disable();
    }

    @Override
    public File getDataFolder() {
        return bukkitLoader.getDataFolder();
    }

    @Override
    public Codec getLogger() {
        // Returns the core's session cast through getPlatformCore, not the console logger that
        // getScheduler returns.
        return getPlatformCore();
    }

    @Override
    public String toString() {
        return core.toString();
    }

    public Server getServer2() {
        return bukkitLoader.getServer();
    }

    @Override
    public ConsoleLogger getScheduler() {
        return
                logger
                ;
    }

    public AntiBotLoader(BukkitLoader bukkitLoader, String name, BootstrapOptions options) {
        this.bukkitLoader = bukkitLoader;
        // The helper receives this before the core field is assigned, so it must not use the core
        // during its own construction.
        this.helper = new PluginGuard(this);
        this.
                core
                = new
                AntiBotConstants
                (
                        name, bukkitLoader.getVersion(), options, this
                );
        this
                .logger
                = new LoggerAdapter2
                (
                        bukkitLoader
                                .getLogger
                                        ()
                )
        ;

    }

    @Override
    public boolean isEnabled() {
        return bukkitLoader.isEnabled();
    }

    @Override
    public ChallengeHandler getCommandManager() {
        return
                helper
                ;
    }

    public PayloadCodec getPlatformCore() {
        // The cast throws ClassCastException if the session is not a PayloadCodec.
        return (PayloadCodec) core.getSession();
    }

    protected void onEnable() {
        // Without an owner there is no primary handler to notify, so the hook is skipped.
        if (core.hasOwner()) {
            core.getPrimaryHandler().onEnable();
        }
    }

    protected void onReload() {
        if (core.hasOwner()) {
            core.getPrimaryHandler().onReload();
        }
    }

    protected void onDisable() {
        if (core.hasOwner()) {
            // On disable the handler is flushed rather than given a disable callback.
            core.getPrimaryHandler().flush();
        }
    }

    public BukkitLoader getConfig2() {
        return bukkitLoader;
    }

    @Override
    public Object getPluginInstance() {
        return getConfig2();
    }

    @Override
    public AntiBotConstants getDelegate() {
        return core;
    }

    protected void onStop() {
        if (core.hasOwner()) {
            core.getPrimaryHandler().onStop();
        }
    }

}
