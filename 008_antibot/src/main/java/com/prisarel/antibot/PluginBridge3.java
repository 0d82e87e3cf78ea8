package com.prisarel.antibot;

import java.io.File;

/**
 * The default methods cast this to PluginWrapper2 and forward to getDelegate(). Any other
 * implementer gets ClassCastException when it calls them.
 */
public interface PluginBridge3<Plugin> {

  /**
   * The abstract methods are not forwarded, so every implementer must supply them itself.
   */
  Plugin getPlugin();

  default void sendMessage(MessageSink4 messageSink4, MessageSink4... messageSink4s) {
    ((PluginWrapper2) this).getDelegate().sendMessage(messageSink4, messageSink4s);
  }

  default File getDataFolder() {
    return ((PluginWrapper2) this).getDelegate().getDataFolder();
  }

  File getDataFile();

  String getName();

  GuardService getGuard();

  default BotCheckSession getScheduler() {
    return ((PluginWrapper2) this).getDelegate().getScheduler();
  }

  default void addCommands(AbstractCheck<?> commandHandler, AbstractCheck<?>... commandHandlers) {
    ((PluginWrapper2) this).getDelegate().addCommands(commandHandler, commandHandlers);
  }

  default CacheLoader getCommandHandler() {
    return ((PluginWrapper2) this).getDelegate().getCommandHandler();
  }

  TaskScheduler5 getTaskScheduler();

  AntiBotLoader getLoader();

  default ProjectInfo getProxyServer() {
    return ((PluginWrapper2) this).getDelegate().getProxyServer();
  }

  default ObjectFileCache getEventBus() {
    return ((PluginWrapper2) this).getDelegate().getEventBus();
  }

  Object resolveIndex(int index);

  default NameResolver getState() {
    return ((PluginWrapper2) this).getDelegate().getState();
  }
}
