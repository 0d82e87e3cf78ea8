// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
