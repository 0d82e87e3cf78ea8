package com.prisarel.antibot;

import java.io.File;

/**
 * Every default method casts this to PluginWrapper2 and delegates to its getPlugin(), so
 * implementors must also be PluginWrapper2.
 */
public interface BotPlugin<Plugin> {
   default void sendMessage(MessageSink4 sender, MessageSink4... recipients) {
      ((PluginWrapper2) this).getPlugin().sendMessage(sender, recipients);
   }

   ProjectInfo getProjectInfo();

   boolean isEnabled();

   /**
    * T is taken from the call site unchecked; a wrong type fails later, where the result is used.
    */
   default <T extends DelegatingPlugin> T getPacket() {
      return ((PluginWrapper2) this).getPlugin().getPacket();
   }

   GuardService getGuardService();

   default File getDataFile() {
      return ((PluginWrapper2) this).getPlugin().getDataFile();
   }

   File getDataFolder();

   String getName();

   FileLocation getFileLocation();

   default void registerCommands(AbstractCheck<?> command, AbstractCheck<?>... commands) {
      ((PluginWrapper2) this).getPlugin().registerCommands(command, commands);
   }

   void reload();

   default NameResolver getCheckState() {
      return ((PluginWrapper2) this).getPlugin().getCheckState();
   }

   MessageLogger getLogger();

   String getVersion();

   ScheduledExecutor getExecutor();

   default ObjectFileCache getCache() {
      return ((PluginWrapper2) this).getPlugin().getCache();
   }

   default DataCacheLoader getCacheLoader() {
      return ((PluginWrapper2) this).getPlugin().getCacheLoader();
   }

   default PacketCodec getCodec() {
      return ((PluginWrapper2) this).getPlugin().getCodec();
   }

   default FileUpdater getUpdateWorker() {
      return ((PluginWrapper2) this).getPlugin().getUpdateWorker();
   }
}
