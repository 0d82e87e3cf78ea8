/*
 * Registers the plugin with the Velocity proxy and hands startup to VelocityLoader, which receives
 * the bootstrap class name and the proxy objects Velocity injects.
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
        version = "2.0.3",
        description = "A ready-to-use antibot plugin.",
        url = "https://www.plugin-author.example",
        authors = {"PluginAuthor"}
)
public class nAntiBotVelocityLoader extends VelocityLoader {

    // Velocity builds the plugin through Guice, which fills every constructor argument, including
    // the plugin's data folder marked by @DataDirectory.
    @Inject
    public nAntiBotVelocityLoader(ProxyServer server, Logger logger, PluginContainer pluginContainer, @DataDirectory Path dataDirectory) {
        // the bootstrap class is loaded by name from the plugin's bundled code
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", server, logger, pluginContainer, dataDirectory);
    }

    // Reports the same version declared in the @Plugin annotation above.
    @Override
    public String getVersion() {
        return "2.0.3";
    }

}
