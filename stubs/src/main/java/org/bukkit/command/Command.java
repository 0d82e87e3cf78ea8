// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private CommandMap commandMap;

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap)
            return false;
        this.commandMap = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        if (this.commandMap != commandMap)
            return false;
        this.commandMap = null;
        return true;
    }
}
