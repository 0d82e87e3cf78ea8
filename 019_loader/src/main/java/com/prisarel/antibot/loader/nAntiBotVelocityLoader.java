/*
 * Velocity entry point: the @Plugin annotation registers the plugin with the proxy, and Guice
 * injection supplies the server, logger, plugin container and data directory, which the
 * constructor forwards to VelocityLoader together with the bootstrap class name.
 */
package com.prisarel.antibot.loader;

import com.google.inject.Inject;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
        id = "nantibot",
        name = "nAntiBot",
        version = BuildData.VERSION,
        description = "A ready-to-use antibot plugin.",
        url = "https://www.plugin-vendor.example",
        authors = {"ExampleDev"}
)
public class nAntiBotVelocityLoader extends VelocityLoader {

    @Inject
    public nAntiBotVelocityLoader(ProxyServer server, Logger logger, PluginContainer container, @DataDirectory Path dataDirectory) {
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", server, logger, container, dataDirectory);
    }

    @Override
    public String getVersion() {
        // Reads the constant directly, which gives the same value BuildData.getVersion() returns
        // to the other loaders.
        return BuildData.VERSION;
    }
}
