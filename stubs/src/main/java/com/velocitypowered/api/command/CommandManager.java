// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    void unregister(String alias);

    CompletableFuture<Boolean> executeImmediatelyAsync(CommandSource source, String cmdLine);
}
