// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
