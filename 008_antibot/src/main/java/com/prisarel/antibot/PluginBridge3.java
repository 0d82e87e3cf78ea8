/*
 * Splits plugin access into accessors that each implementer supplies and default methods that
 * reach through a BotPlugin's delegate. A BotPlugin therefore only has to provide getDelegate for
 * messaging, data folder, scheduling, command, proxy, event bus and state access to work.
 */
package com.prisarel.antibot;

import java.io.File;

/**
 * The default methods cast this to BotPlugin and forward to getDelegate(). Any other
 * implementer gets ClassCastException when it calls them.
 */
public interface PluginBridge3<Plugin> {

  Plugin getPlugin();

  /**
   * The first sink is taken apart from the varargs, so a caller must pass at least one sink.
   */
  default void sendMessage(MessageSink4 messageSink4, MessageSink4... messageSink4s) {
    ((BotPlugin) this).getDelegate().sendMessage(messageSink4, messageSink4s);
  }

  default File getDataFolder() {
    return ((BotPlugin) this).getDelegate().getDataFolder();
  }

  File getDataFile();

  String getName();

  GuardService getGuard();

  default BotCheckSession getScheduler() {
    return ((BotPlugin) this).getDelegate().getScheduler();
  }

  /**
   * The first handler is separate from the varargs, so at least one handler is required.
   */
  default void addCommands(AbstractCheck<?> commandHandler, AbstractCheck<?>... commandHandlers) {
    ((BotPlugin) this).getDelegate().addCommands(commandHandler, commandHandlers);
  }

  default CacheLoader getCommandHandler() {
    return ((BotPlugin) this).getDelegate().getCommandHandler();
  }

  TaskScheduler5 getTaskScheduler();

  AntiBotLoader getLoader();

  default ProjectInfo getProxyServer() {
    return ((BotPlugin) this).getDelegate().getProxyServer();
  }

  default ObjectFileCache getEventBus() {
    return ((BotPlugin) this).getDelegate().getEventBus();
  }

  Object resolveIndex(int index);

  default NameResolver getState() {
    return ((BotPlugin) this).getDelegate().getState();
  }
}
