/*
 * Velocity entry point that registers the plugin through its annotation and hands the injected
 * proxy, logger and data directory to VelocityLoader, along with the fully qualified name of a
 * bootstrap class.
 */
package com.prisarel.antibot.loader;

import com.google.inject.Inject;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(id = "nantibot", name = "nAntiBot", version = "6.1.32", description = "A ready-to-use antibot plugin.", url = "https://www.plugin-author.example", authors = "PluginAuthor")
public class nAntiBotVelocityLoader extends VelocityLoader {

    /**
     * Guice injection lets Velocity construct this class.
     */
    @Inject
    public nAntiBotVelocityLoader(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", server, logger, dataDirectory);
    }

    @Override
    public String getVersion() {
        // Same literal as the @Plugin annotation and PluginConstants, so a version bump means
        // editing all three.
        return "6.1.32";
    }
}
