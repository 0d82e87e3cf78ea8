// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {

    PluginDescriptionFile getDescription();

    Server getServer();

    String getName();

    boolean isEnabled();
}
