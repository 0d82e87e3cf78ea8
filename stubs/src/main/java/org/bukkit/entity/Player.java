// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender {

    UUID getUniqueId();

    InetSocketAddress getAddress();

    String getDisplayName();

    void setDisplayName(String name);

    boolean isOnline();

    void kickPlayer(String message);

    void chat(String msg);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    void sendActionBar(String message);
}
