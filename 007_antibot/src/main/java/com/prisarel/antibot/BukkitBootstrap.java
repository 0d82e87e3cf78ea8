/*
 * Adapts a Bukkit plugin loader to the antibot core. The constructor wires a settings bridge, a
 * core built from the given version, the plugin's version and the verifier, and a logger wrapping
 * the plugin's java.util.logging logger. load, enable and disable forward to the core, while the
 * protected *Core helpers forward only when the core reports ready. Platform queries such as the
 * data folder, server and enabled state are answered from the wrapped plugin.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.io.File;

import org.bukkit.Server;

public class BukkitBootstrap implements LoaderBootstrap, Forwarder, AntiBotContext2 {
    // Key under which value(int) reports the server port.
    private static int portKey;
    private final BukkitLoader plugin;
    private final PluginBridge2 settingsHolder;
    private final AddressFilterRegistry logger;
    final AntiBotConstants core;

    static {
        // MIN_VALUE has only bit 31 set; reversing the bits moves it to bit 0, so portKey is 1.
        portKey = Integer.reverse(Integer.MIN_VALUE);
    }

    public BukkitBootstrap(BukkitLoader plugin, String version, ModuleVerifier cloudVerifier) {
        this.plugin = plugin;
        this.settingsHolder = new PluginBridge2(this);
        this.core = new AntiBotConstants(version, plugin.getVersion(), cloudVerifier, this);
        // Assigned last, so logger is still null while the PluginBridge2 and AntiBotConstants
        // constructors run.
        this.logger = new JavaLoggerAdapter(plugin.getLogger());
    }

    @Override
    public Object getPlatformContext() {
        return getPlugin();
    }

    @Override
    public File getDataFolder() {
        return plugin.getDataFolder();
    }

    @Override
    public AddressFilterRegistry getLogger() {
        return logger;
    }

    @Override
    public PlatformBridge getSettingsHolder() {
        return settingsHolder;
    }

    @Override
    public Scheduler createSession(boolean async) {
        return core.pick(async);
    }

    public ChannelRegistrar2 getCoreConfig() {
        // The cast throws ClassCastException if the core's session is not a ChannelRegistrar2.
        return (ChannelRegistrar2) core.requireSession();
    }

    @Override
    public MessageCodec getConfig() {
        return getCoreConfig();
    }

    @Override
    public Object value(int key) {
        // Only key 1 is answered; every other key yields null.
        if (key == portKey) {
            return getServer().getPort();
        }
        return null;
    }

    @Override
    public AntiBotConstants target() {
        return core;
    }

    @Override
    public boolean isPluginEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public void disablePlugin2() {
        // A call made once the plugin is already disabled does nothing.
        if (isPluginEnabled()) {
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }

    @Override
    public String toString() {
        return core.toString();
    }

    public void load() {
        core.start2();
    }

    public void enable() {
        core.enable();
    }

    public void disable() {
        core.shutdown();
    }

    protected void startCore() {
        // Each of these helpers drops the call without error while isReady() is false.
        if (core.isReady()) {
            core.target().startCore();
        }
    }

    protected void reloadCore() {
        if (core.isReady()) {
            core.target().reloadCore();
        }
    }

    protected void saveCore() {
        if (core.isReady()) {
            core.target().saveCore();
        }
    }

    protected void shutdownCore() {
        if (core.isReady()) {
            core.target().shutdownCore();
        }
    }

    protected ResourceLocation[] createArray() {
        // A zero-length AntiBotRule array, returned under its ResourceLocation[] supertype.
        return new AntiBotRule[0];
    }

    public Server getServer() {
        return plugin.getServer();
    }

    @Override
    public String getName() {
        // Name and version name are read straight from fields of the core.
        return core.name;
    }

    @Override
    public String getVersionName() {
        return core.versionName;
    }

    public BukkitLoader getPlugin() {
        return plugin;
    }
}
