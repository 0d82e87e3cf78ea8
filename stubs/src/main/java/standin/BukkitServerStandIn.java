// Stand-in for a Bukkit-family server (a host program, not rebuilt): just what the plugin's code calls.
package standin;

import org.bukkit.Server;

public class BukkitServerStandIn implements Server {

    @Override
    public String getName() {
        return "Bukkit stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
