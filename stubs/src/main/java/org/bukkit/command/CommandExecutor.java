// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
