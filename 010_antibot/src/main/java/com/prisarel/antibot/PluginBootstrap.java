package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public abstract class PluginBootstrap implements LoaderBootstrap, PacketSink, ConfigSource {

    // Lookup key that is answered with the server port
    private static int portKey = 8 >>> 67 | 8 << -67;
    private final BukkitLoader loader;
    final PluginCore core;
    private final CommandBridge bridge;
    private final MessageLogger lifecycle;

    public PluginBootstrap(BukkitLoader loader, String name, ResourceIntegrityChecker integrityChecker) {
        this.loader = loader;
        this.bridge = new CommandBridge(this);
        this.core = new PluginCore(name, loader.getVersion(), integrityChecker, this);
        this.lifecycle = new LoggerAdapter2(loader.getLogger());
    }

    public void disable() {
        this.core.disable();
    }

    protected abstract ProfileSettings[] createCommands();

    public Server getServer() {
        return this.loader.getServer();
    }

    protected void onStart() {
        if (this.core.isReady()) {
            this.core.getLifecycle().onStart();
        }
    }

    @Override
    public PluginCore getDelegate() {
        return this.core;
    }

    @Override
    public Object getPlugin() {
        return this.getCore();
    }

    public void load() {
        this.core.load();
    }

    @Override
    public String getVersion() {
        return this.core.version;
    }

    protected void onStop() {
        if (this.core.isReady()) {
            this.core.getLifecycle().onStop();
        }
    }

    @Override
    public boolean isEnabled() {
        return this.loader.isEnabled();
    }

    protected void onReload() {
        if (this.core.isReady()) {
            this.core.getLifecycle().onReload();
        }
    }

    @Override
    public PacketFramer getScheduler() {
        return this.getSettings();
    }

    @Override
    public MessageLogger getDataStore() {
        return this.lifecycle;
    }

    @Override
    public TaskScheduler loadConfig(boolean flag) {
        return this.core.loadConfig(flag);
    }

    public void enable() {
        this.core.enable();
    }

    @Override
    public Object lookup(int key) {
        if (key == portKey) {
            return this.getServer().getPort();
        }
        return null;
    }

    @Override
    public PacketHandler getLogger() {
        return this.bridge;
    }

    protected void onTick() {
        if (this.core.isReady()) {
            this.core.getLifecycle().onTick();
        }
    }

    @Override
    public String getName2() {
        return this.core.displayName;
    }

    @Override
    public File getJarFile() {
        return this.loader.getDataFolder();
    }

    public PluginChannelHandler getSettings() {
        return (PluginChannelHandler) this.core.getSettings();
    }

    @Override
    public void reload() {
        if (this.isEnabled()) {
            this.loader.getServer().getPluginManager().disablePlugin(this.loader);
        }
    }

    public BukkitLoader getCore() {
        return this.loader;
    }

    @Override
    public String toString() {
        return this.core.toString();
    }
}
