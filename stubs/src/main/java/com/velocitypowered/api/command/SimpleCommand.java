// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    interface Invocation {

        CommandSource source();

        String[] arguments();

        String alias();
    }
}
