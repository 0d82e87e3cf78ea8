/*
 * Velocity entry point: Guice injects the proxy, logger and data folder, which the constructor
 * forwards with the bootstrap class name to its superclass.
 */
package com.prisarel.antibot.loader;

import com.google.inject.Inject;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * This version is its own literal, separate from the one getVersion returns.
 */
@Plugin(id = "nantibot", name = "nAntiBot", version = "6.1.31", description = "A ready-to-use antibot plugin.", url = "https://www.plugin-vendor.example", authors = {"PluginVendor"})
public class nAntiBotVelocityLoader extends VelocityLoader {

    // @DataDirectory makes Velocity supply this plugin's own data folder.
    @Inject
    public nAntiBotVelocityLoader(ProxyServer proxyServer, Logger logger, @DataDirectory Path dataDirectory) {
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", proxyServer, logger, dataDirectory);
    }

    @Override
    public String getVersion() {
        return PluginConstants.getVersion();
    }
}
