/*
 * Exposes a plugin's config, logger, database, name and version. The default methods cast this to
 * BotPlugin and forward to its delegate, so an implementer that is not a BotPlugin gets a
 * ClassCastException from them.
 */
package com.prisarel.antibot;

import java.io.File;

public interface PluginAccess2<Plugin> {
   Plugin getPlugin();

   MessageLogger getConfig();

   boolean isEnabled();

   /**
    * T is inferred at the call site, so a wrong T surfaces as a cast failure in the caller.
    */
   default <T extends BotSession> T getPlatform() {
      return ((BotPlugin) this).getDelegate().getPlatform();
   }

   default File getDataFolder() {
      return ((BotPlugin) this).getDelegate().getDataFolder();
   }

   String getName();

   GuardService getLogger();

   default AntiBotContext getServer() {
      return ((BotPlugin) this).getDelegate().getServer();
   }

   void reload();

   default CacheLoader getScheduler() {
      return ((BotPlugin) this).getDelegate().getScheduler();
   }

   TaskScheduler5 getDatabase();

   String getVersion();

   default ProjectInfo getBundle() {
      return ((BotPlugin) this).getDelegate().getBundle();
   }

   Object getService(int index);

   default FileLocation getContext() {
      return ((BotPlugin) this).getDelegate().getContext();
   }
}
