/*
 * BungeeCord entry point: hands BungeeLoader the fully qualified bootstrap class name and reports
 * the shared build version.
 */
package com.prisarel.antibot.loader;

import com.prisarel.antibot.loader.platform.BungeeLoader;

public class nAntiBotBungeeLoader extends BungeeLoader {

    public nAntiBotBungeeLoader() {
        super("com.prisarel.antibot.bootstrap.AntibotBungee");
    }

    @Override
    public String getVersion() {
        return BuildData.getVersion();
    }
}
