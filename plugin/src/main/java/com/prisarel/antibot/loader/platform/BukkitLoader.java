package com.prisarel.antibot.loader.platform;

import com.prisarel.antibot.loader.LoaderBootstrap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's main class on Bukkit-family servers: loads the named bootstrap on load and forwards enable and
 * disable to it.
 */
public abstract class BukkitLoader extends JavaPlugin {

    private final String bootstrapClassName;
    private LoaderBootstrap plugin;

    protected BukkitLoader(String bootstrapClassName) {
        this.bootstrapClassName = bootstrapClassName;
    }

    public abstract String getVersion();

    @Override
    public void onLoad() {
        getLogger().info("Loading bootstrap " + bootstrapClassName);
        plugin = BootstrapFactory.create(bootstrapClassName, BukkitLoader.class, this);
        plugin.load();
    }

    @Override
    public void onEnable() {
        if (plugin != null)
            plugin.enable();
    }

    @Override
    public void onDisable() {
        if (plugin != null)
            plugin.disable();
    }
}
