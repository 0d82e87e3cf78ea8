/*
 * Registers the antibot plugin with the Velocity proxy, which injects the server, logger and data
 * folder that this class passes on to VelocityLoader together with the name of the bootstrap
 * class.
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
    version = "2.0.0",
    description = "A ready-to-use antibot plugin.",
    url = "https://www.plugin-maker.example",
    authors = "PluginAuthor"
)
public class nAntiBotVelocityLoader extends VelocityLoader {

    @Inject
    public nAntiBotVelocityLoader(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        super("com.prisarel.antibot.bootstrap.AntibotVelocity", server, logger, dataDirectory);
    }

    @Override
    public String getVersion() {
        return "2.0.0";
    }

}
