/*
 * Bungee entry point that hands BungeeLoader the bootstrap class name and reports the plugin
 * version.
 */
package com.prisarel.antibot.loader;

import com.prisarel.antibot.loader.platform.BungeeLoader;

public class nAntiBotBungeeLoader extends BungeeLoader {

    public nAntiBotBungeeLoader() {
        super("com.prisarel.antibot.bootstrap.AntibotBungee");
    }

    @Override
    public String getVersion() {
        return "6.0.8";
    }
}
