/*
 * Velocity entry point: Velocity reads the @Plugin metadata and builds this class through Guice
 * injection, and the constructor passes the bootstrap class name with the injected proxy, logger
 * and data folder to VelocityLoader.
 */
package com.prisarel.antibot.loader;

import com.google.inject.Inject;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
        id = "nantibot",
        name = "nAntiBot",
        version = "6.0.8",
        description = "A ready-to-use antibot plugin.",
        url = "https://www.plugin-author.example",
        authors = {"ExampleDev"}
)
public class nAntiBotVelocityLoader extends VelocityLoader {

    // Guice supplies all three constructor arguments, and the Path is the plugin's data directory.
    @Inject
    public nAntiBotVelocityLoader(ProxyServer proxy, Logger logger, @DataDirectory Path path) {
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", proxy, logger, path);
    }

    @Override
    public String getVersion() {
        return "6.0.8";
    }
}
