/*
 * Bridges a Bukkit-loaded plugin to the shared anti-bot core. The constructor builds the platform
 * adapter, the core bootstrap and a logger, and the loader then drives load, enable and disable,
 * which call into the core. The start, reload, tick and stop hooks each act on the core's pending
 * component only while the core is active, so calls made before activation or after it ends do
 * nothing. Most of the remaining getters expose the plugin, its server and data folder, or parts
 * of the core.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public abstract class PluginBootstrap implements LoaderBootstrap, PluginWrapper, PacketSink {
    // request code that asks for the server port
    private static final int portRequestCode = 1073741824 >>> 94 | 1073741824 << ~94 + 1;
    final AntiBotBootstrap core;
    private final BukkitLoader plugin;
    private final PlatformAdapter platform;
    private final PluginLogger logger;

    /**
     * The platform adapter and the core receive this object before the logger field is set, so
     * anything they call back during construction sees a null logger.
     */
    public PluginBootstrap(BukkitLoader plugin, String moduleName, ResourceLocator locator) {
        this.plugin = plugin;
        this.platform = new PlatformAdapter(this);
        this.core = new AntiBotBootstrap(moduleName, plugin.getVersion(), locator, this);
        this.logger = new MessageLogger(plugin.getLogger());
    }

    /**
     * Only the port request code is answered, with the server's port, and any other code yields
     * null.
     */
    @Override
    public Object request(int code) {
        if (code == portRequestCode) {
            return getServer().getPort();
        }
        return null;
    }

    protected void onStart() {
        if (this.core.isActive()) {
            this.core.getPending().stop();
        }
    }

    public void enable() {
        core.start2();
    }

    protected void onReload() {
        if (this.core.isActive()) {
        	this.core.getPending().reload();
        }
    }

    protected void onTick() {
    	if (this.core.isActive()) {
    		this.core.getPending().tick();
        }
    }

    @Override
    public boolean isEnabled() {
        return this.plugin.isEnabled();
    }

    protected void onStop() {
    	if (this.core.isActive()) {
    		this.core.getPending().onTick();
    	}
    }

    public void load() {
        this.core.initialize();
    }

    public void disable() {
        this.core.close();
    }

    /**
     * Casts whatever session the core holds to ChannelManager2, so a session of any other type
     * fails here with a ClassCastException.
     */
    public ChannelManager2 getConfig() {
        return (ChannelManager2) this.core.requireSession();
    }

    public BukkitLoader getBukkitPlugin() {
    	return this.plugin;
    }

    public Server getServer() {
    	return this.plugin.getServer();
    }

    protected abstract StorageConfig[] getCommandHandlers();

    /**
     * Reloading takes the form of disabling the plugin through the plugin manager, and only while
     * it is still enabled.
     */
    @Override
    public void reload() {
        if (isEnabled()) {
        	getBukkitPlugin().getServer().getPluginManager().disablePlugin(this.plugin);
        }
    }

    @Override
    public String toString() {
        return this.core.toString();
    }

    @Override
    public PluginLogger getLogger2() {
        return this.logger;
    }

    @Override
    public String getName() {
        return this.core.version;
    }

    @Override
    public String getVersion() {
        return this.core.name;
    }

    @Override
    public BotCheckHandler getDescription() {
        return this.platform;
    }

    @Override
    public AntiBotBootstrap getOutput() {
        return this.core;
    }

    @Override
    public TaskScheduler2 getScheduler(boolean async) {
        return this.core.selectModule(async);
    }

    @Override
    public Object getPlugin() {
        return this.getBukkitPlugin();
    }

    @Override
    public PayloadCodec2 getLoaderConfig() {
        return this.getConfig();
    }

    @Override
    public File getDataFolder2() {
        return this.plugin.getDataFolder();
    }
}
