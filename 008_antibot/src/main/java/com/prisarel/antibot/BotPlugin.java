/*
 * Describes a plugin as a mix of accessors each implementor supplies and default methods that
 * forward to the AntiBotLoader from getDelegate. Messaging, command registration, cache, cache
 * loader, codec, name resolver, update worker and data file therefore all come from that one
 * loader.
 */
package com.prisarel.antibot;

import java.io.File;

/**
 * Every default method casts this to BotPlugin and delegates to its getDelegate(), so
 * implementors must also be BotPlugin.
 */
public interface BotPlugin<Plugin> {
   /**
    * Supplies the loader that every default method forwards to; if it returns null, each of those
    * methods throws a NullPointerException.
    */
   AntiBotLoader getDelegate();

   default void sendMessage(MessageSink4 sender, MessageSink4... recipients) {
      ((BotPlugin) this).getDelegate().sendMessage(sender, recipients);
   }

   ProjectInfo getProjectInfo();

   boolean isEnabled();

   default <T extends DelegatingPlugin> T getPacket() {
      return ((BotPlugin) this).getDelegate().getPacket();
   }

   GuardService getGuardService();

   /**
    * Unlike getDataFolder, which each implementor supplies itself, the data file is taken from the
    * delegate.
    */
   default File getDataFile() {
      return ((BotPlugin) this).getDelegate().getDataFile();
   }

   File getDataFolder();

   String getName();

   FileLocation getFileLocation();

   default void registerCommands(AbstractCheck<?> command, AbstractCheck<?>... commands) {
      ((BotPlugin) this).getDelegate().registerCommands(command, commands);
   }

   void reload();

   default NameResolver getNameResolver() {
      return ((BotPlugin) this).getDelegate().getNameResolver();
   }

   MessageLogger getLogger();

   String getVersion();

   TaskScheduler5 getExecutor();

   default ObjectFileCache getCache() {
      return ((BotPlugin) this).getDelegate().getCache();
   }

   default DataCacheLoader getCacheLoader() {
      return ((BotPlugin) this).getDelegate().getCacheLoader();
   }

   default PacketCodec getCodec() {
      return ((BotPlugin) this).getDelegate().getCodec();
   }

   default FileUpdater getUpdateWorker() {
      return ((BotPlugin) this).getDelegate().getUpdateWorker();
   }
}
