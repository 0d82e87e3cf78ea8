/*
 * Adapts a Bukkit plugin loader to the anti-bot core: it builds an AntiBotBootstrap and forwards
 * load, enable and disable to the core's load, initialize and dispose. It answers the core's
 * queries from Bukkit state, such as the data folder, the enabled flag and the server port, and
 * exposes the core's scheduler and registrar under cast types. The hooks refreshStatus, flush,
 * tick and stop reach the core's component only while the core reports itself active.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class PluginBootstrap implements LoaderBootstrap, PluginAccess, PacketWriter {

    private final BukkitLoader plugin;
    private static final int arraySize = 0 >>> 153 | 0 << -153;
    final AntiBotBootstrap antiBot;
    private final PluginLogger logger;
    private static final int portOption = 134217728 >>> 251 | 134217728 << -251;
    private final AntiBotPlatform platform;

    public PluginBootstrap(BukkitLoader plugin, String name, ProfileData profileData) {
        this.plugin = plugin;
        // The platform is built before antiBot, and this object is passed to both constructors
        // before the logger field is assigned, so neither constructor may call getEventBus without
        // getting null.
        this.platform = new AntiBotPlatform(this);
        String version = plugin.getVersion();
        this.antiBot = new AntiBotBootstrap(name, version, profileData, this);
        this.logger = new LoggerWrapper(plugin.getLogger());
    }

    public BukkitLoader getLoader() {
        return plugin;
    }

    @Override
    public File getDataFolder() {
        return plugin.getDataFolder();
    }

    public Server getServer() {
        return plugin.getServer();
    }

    public PlatformScheduler getScheduler() {
        // Casts the core's scheduler, so a ClassCastException results if the core supplies another
        // scheduler type.
        return (PlatformScheduler) this.antiBot.getScheduler();
    }

    @Override
    public PluginLogger getEventBus() {
        return this.logger;
    }

    public void load() {
        this.antiBot.load();
    }

    public void enable() {
        this.antiBot.initialize();
    }

    public void disable() {
        this.antiBot.dispose();
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public void reload() {
        // Reload only disables the plugin through Bukkit's plugin manager; nothing here enables it
        // again.
        if (this.isEnabled()) {
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }

    @Override
    public Registrar getProtocol() {
        return this.getRegistrar();
    }

    @Override
    public AntiBotListener getStorage() {
        return this.platform;
    }

    @Override
    public Object getPlugin() {
        return this.getLoader();
    }

    @Override
    public String getPrefix() {
        return this.antiBot.name;
    }

    @Override
    public String getVersion() {
        return this.antiBot.label;
    }

    protected void refreshStatus() {
        if (this.antiBot.isActive()) {
            this.antiBot.getComponent().getStatus();
        }
    }

    protected void flush() {
        if (this.antiBot.isActive()) {
            this.antiBot.getComponent().flush();
        }
    }

    protected void tick() {
        if (this.antiBot.isActive()) {
            this.antiBot.getComponent().tick();
        }
    }

    protected void stop() {
        if (this.antiBot.isActive()) {
            this.antiBot.getComponent().stop();
        }
    }

    public ChannelRegistrar3 getRegistrar() {
        // Like getScheduler, this casts the core's result and throws ClassCastException if it is
        // of another type.
        return (ChannelRegistrar3) this.antiBot.requireResult();
    }

    @Override
    public TaskScheduler getSettings() {
        return this.getScheduler();
    }

    @Override
    public Object getOption(int type) {
        // only the port option is answered here
        if (type == portOption) {
            return this.getServer().getPort();
        }
        // Any other option type yields null, so callers must check the result.
        return null;
    }

    protected ResolvedResult[] newResults() {
        // The array's runtime type is PlayerProfile2, so storing any other ResolvedResult in it
        // throws ArrayStoreException.
        return new PlayerProfile2[arraySize];
    }

    @Override
    public AntiBotBootstrap getBridge() {
        return this.antiBot;
    }

    public String toString() {
        return this.antiBot.toString();
    }
}
