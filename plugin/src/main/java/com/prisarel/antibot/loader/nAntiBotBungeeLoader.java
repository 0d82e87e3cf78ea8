/*
 * BungeeCord entry point: passes its superclass the bootstrap class name as a string and reports
 * the shared version.
 */
package com.prisarel.antibot.loader;

import com.prisarel.antibot.loader.platform.BungeeLoader;

public class nAntiBotBungeeLoader extends BungeeLoader {

    public nAntiBotBungeeLoader() {
        super("com.prisarel.antibot.bootstrap.AntibotBungee");
    }

    @Override
    public String getVersion() {
        return PluginConstants.getVersion();
    }
}
