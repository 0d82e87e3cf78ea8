package com.prisarel.antibot.loader.platform;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * The plugin's main class on Velocity: holds what the proxy injects, loads the named bootstrap when the proxy
 * initializes and forwards its shutdown.
 */
public abstract class VelocityLoader {

    private final String bootstrapClassName;
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private LoaderBootstrap plugin;

    protected VelocityLoader(String bootstrapClassName, ProxyServer server, Logger logger, Path dataDirectory) {
        this.bootstrapClassName = bootstrapClassName;
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    public abstract String getVersion();

    public ProxyServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        logger.info("Loading bootstrap " + bootstrapClassName);
        plugin = BootstrapFactory.create(bootstrapClassName, VelocityLoader.class, this);
        plugin.load();
        plugin.enable();
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (plugin != null)
            plugin.disable();
    }
}
