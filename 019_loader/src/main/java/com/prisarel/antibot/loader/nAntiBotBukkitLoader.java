/*
 * Bukkit entry point: hands BukkitLoader the fully qualified bootstrap class name and reports the
 * shared build version.
 */
package com.prisarel.antibot.loader;

import com.prisarel.antibot.loader.platform.BukkitLoader;

public class nAntiBotBukkitLoader extends BukkitLoader {

    public nAntiBotBukkitLoader() {
        super("com.prisarel.antibot.bootstrap.AntibotBukkit");
    }

    @Override
    public String getVersion() {
        return BuildData.getVersion();
    }
}
