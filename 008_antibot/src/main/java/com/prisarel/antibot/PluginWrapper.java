/*
 * Declares what a wrapped plugin exposes. Each default method casts this to BotPlugin and forwards
 * to its delegate, so those defaults work only for BotPlugin implementations and throw
 * ClassCastException otherwise.
 */
package com.prisarel.antibot;

public interface PluginWrapper<Plugin> {

   Plugin getPlugin();

   default void sendMessage(MessageSink4 sink, MessageSink4... sinks) {
      ((BotPlugin)this).getDelegate().sendMessage(sink, sinks);
   }

   boolean isEnabled();

   default <T extends DelegatingPlugin> T getChannel() {
      return ((BotPlugin)this).getDelegate().getChannel();
   }

   PacketCodec getCodec();

   /**
    * Goes two delegate levels down: the BotPlugin's delegate, then that object's own delegate.
    */
   default AntiBotContext getContext() {
      return ((BotPlugin)this).getDelegate().getDelegate();
   }

   default void addCommand(AbstractCheck<?> handler, AbstractCheck<?>... handlers) {
      ((BotPlugin)this).getDelegate().addCommand(handler, handlers);
   }

   String getName();

   TaskScheduler5 getScheduler();

   String getVersion();

   FileUpdater getUpdater();

   default ProjectInfo getProjectInfo() {
      return ((BotPlugin)this).getDelegate().getProjectInfo();
   }

   /**
    * Despite the name, returns the delegate's state object.
    */
   default ObjectFileCache getCache() {
      return ((BotPlugin)this).getDelegate().getState();
   }

   Object getEntry(int index);

   default NameResolver getCheckState() {
      return ((BotPlugin)this).getDelegate().getHandle();
   }
}
