/*
 * Declares the Velocity proxy plugin, whose constructor receives the proxy server, logger and data
 * directory through Guice injection and passes them to the platform loader superclass together
 * with a fully qualified bootstrap class name given as a string.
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
        version = "6.1.29",
        description = "A ready-to-use antibot plugin.",
        url = "https://www.plugin-vendor.example",
        authors = "PluginVendor"
)
public class nAntiBotVelocityLoader extends VelocityLoader {

    @Inject
    public nAntiBotVelocityLoader(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", server, logger, dataDirectory);
    }

    /**
     * Returns the same literal as the annotation's version and PluginConstants.getVersion.
     */
    @Override
    public String getVersion() {
        return "6.1.29";
    }
}
