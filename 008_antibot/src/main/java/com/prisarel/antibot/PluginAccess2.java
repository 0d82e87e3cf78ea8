package com.prisarel.antibot;

import java.io.File;

public interface PluginAccess2<Plugin> {
   Plugin getPlugin();

   MessageLogger getConfig();

   boolean isEnabled();

   default <T extends BotSession> T getPlatform() {
      return ((PluginWrapper2) this).getDelegate().getPlatform();
   }

   default File getDataFolder() {
      return ((PluginWrapper2) this).getDelegate().getDataFolder();
   }

   String getName();

   GuardService getLogger();

   default AntiBotContext getServer() {
      return ((PluginWrapper2) this).getDelegate().getServer();
   }

   void reload();

   default CacheLoader getScheduler() {
      return ((PluginWrapper2) this).getDelegate().getScheduler();
   }

   TaskScheduler5 getDatabase();

   String getVersion();

   default ProjectInfo getBundle() {
      return ((PluginWrapper2) this).getDelegate().getBundle();
   }

   Object getService(int index);

   default FileLocation getContext() {
      return ((PluginWrapper2) this).getDelegate().getContext();
   }
}
