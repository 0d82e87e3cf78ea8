/*
 * Declares the Velocity plugin entry point, which takes the proxy services that Guice injects and
 * passes them to the VelocityLoader base, along with the name of a bootstrap class.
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

/**
 * Velocity reads this metadata; its version literal repeats getVersion below and PluginConstants,
 * so changing the version means editing all three.
 */
@Plugin(
        id = "nantibot",
        name = "nAntiBot",
        version = "2.0.1",
        description = "A ready-to-use antibot plugin.",
        url = "https://www.plugin-author.example",
        authors = "PluginAuthor"
)
public class nAntiBotVelocityLoader extends VelocityLoader {

    @Inject
    public nAntiBotVelocityLoader(ProxyServer server, Logger logger, PluginContainer pluginContainer, @DataDirectory Path dataDirectory) {
        // The bootstrap class is passed by name as a string, not referenced directly.
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", server, logger, pluginContainer, dataDirectory);
    }

    @Override
    public String getVersion() {
        return "2.0.1";
    }
}
