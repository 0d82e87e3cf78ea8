package com.prisarel.antibot.loader.platform;

import com.prisarel.antibot.loader.LoaderBootstrap;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * The plugin's main class on BungeeCord: loads the named bootstrap on load and forwards enable and disable to it.
 */
public abstract class BungeeLoader extends Plugin {

    private final String bootstrapClassName;
    private LoaderBootstrap plugin;

    protected BungeeLoader(String bootstrapClassName) {
        this.bootstrapClassName = bootstrapClassName;
    }

    public abstract String getVersion();

    @Override
    public void onLoad() {
        getLogger().info("Loading bootstrap " + bootstrapClassName);
        plugin = BootstrapFactory.create(bootstrapClassName, BungeeLoader.class, this);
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
