/*
 * Bukkit entry point: hands its superclass a bootstrap class name as a plain string and reports
 * the shared version.
 */
package com.prisarel.antibot.loader;

import com.prisarel.antibot.loader.platform.BukkitLoader;

public class nAntiBotBukkitLoader extends BukkitLoader {

    public nAntiBotBukkitLoader() {
        super("com.prisarel.antibot.bootstrap.AntibotBukkit");
    }

    @Override
    public String getVersion() {
        return PluginConstants.getVersion();
    }
}
