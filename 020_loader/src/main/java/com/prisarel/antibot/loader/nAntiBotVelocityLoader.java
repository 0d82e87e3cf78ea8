/*
 * Registers the plugin with the Velocity proxy and passes the injected proxy objects to
 * VelocityLoader, together with the bootstrap class name given as a string.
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
 * Annotation values must be compile-time constants, so the version comes from the static final
 * literal in BuildData.
 */
@Plugin(id = "nantibot",
        name = "nAntiBot",
        version = BuildData.VERSION,
        description = "A ready-to-use antibot plugin.",
        url = "https://www.plugin-author.example",
        authors = {"PluginAuthor"}
)
public class nAntiBotVelocityLoader extends VelocityLoader {

    @Inject
    public nAntiBotVelocityLoader(ProxyServer server, Logger logger, PluginContainer pluginContainer,
                                  @DataDirectory Path dataDirectory) {
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", server, logger, pluginContainer, dataDirectory);
    }

    // Returns the same constant as the annotation, so both report one version.
    @Override
    public String getVersion() {
        return BuildData.VERSION;
    }
}
