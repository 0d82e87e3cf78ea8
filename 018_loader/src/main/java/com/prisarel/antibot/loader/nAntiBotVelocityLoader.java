/*
 * Declares the Velocity plugin entry point, which Velocity builds through Guice injection and
 * which passes the proxy, logger and data folder to VelocityLoader along with a bootstrap class
 * name given as a string.
 */
package com.prisarel.antibot.loader;

import com.google.inject.Inject;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(id = "nantibot", name = "nAntiBot",
        version = "6.1.28",
        description = "A ready-to-use antibot plugin.",
        url = "https://www.plugin-vendor.example", authors = {"PluginAuthor"})
public class nAntiBotVelocityLoader extends VelocityLoader {

    @Inject
    public nAntiBotVelocityLoader(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", server, logger, dataDirectory);
    }

    // Returns the same literal as the @Plugin version and PluginConstants, so all three must
    // change together.
    @Override
    public String getVersion() {
        return "6.1.28";
    }
}
