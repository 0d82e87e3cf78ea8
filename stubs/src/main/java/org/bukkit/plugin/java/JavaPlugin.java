// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File dataFolder;
    private Logger logger;
    private PluginDescriptionFile description;
    private boolean enabled;

    /** What the host's plugin class loader does before onLoad: hands the plugin its server and folder. */
    public final void init(Server server, File dataFolder, String name) {
        init(server, dataFolder, new PluginDescriptionFile(Map.of("name", name)));
    }

    public final void init(Server server, File dataFolder, PluginDescriptionFile description) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = Logger.getLogger(description.getName());
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** What the host's plugin manager does on enable and disable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled)
                onEnable();
            else
                onDisable();
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
