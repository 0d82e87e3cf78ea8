// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        knownCommands.put(fallbackPrefix + ":" + command.getName(), command);
        knownCommands.putIfAbsent(command.getName(), command);
        for (String alias : command.getAliases()) {
            knownCommands.put(fallbackPrefix + ":" + alias, command);
            knownCommands.putIfAbsent(alias, command);
        }
        return command.register(this);
    }
}
