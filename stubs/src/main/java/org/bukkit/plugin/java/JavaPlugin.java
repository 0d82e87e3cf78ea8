// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {

    private Server server;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** What the host's plugin class loader does before onLoad: hands the plugin its server and folder. */
    public final void init(Server server, File dataFolder, String name) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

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
