// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        if (Bukkit.server != null)
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        Bukkit.server = server;
    }
}
