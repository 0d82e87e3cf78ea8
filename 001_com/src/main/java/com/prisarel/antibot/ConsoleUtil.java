/*
 * Adapts a BungeeCord command sender to the plugin's console interface. Permission checks, command
 * dispatch through the proxy's plugin manager, and message output all go to the one sender fixed
 * at creation through of.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

public class ConsoleUtil implements AntiBotConfig {

   private final ProxyServer proxy;
   private final CommandSender sender;


   private static int minCommandLength, prefixIndex, commandPrefix, prefixLength;

   // a leading '/' is stripped from commands of at least two characters
   static {
      minCommandLength = 2;
      prefixIndex = 0;
      commandPrefix = '/';
      prefixLength = 1;
   }

   @Override
      public boolean accepts(String permission) {
      return sender.hasPermission(permission);
   }

   @Override
      public void dispatchCommand2(String command) {
      // For example "/alerts" (length 7, first char '/') is dispatched as "alerts", while a lone
      // "/" is shorter than two and passes through unchanged.
      if (command.length() >= minCommandLength && command.charAt(prefixIndex) == commandPrefix) {
         command = command.substring(prefixLength);
      }
      proxy.getPluginManager().dispatchCommand(sender, command);
   }

   @Override
      public void writeLine(String text) {
      sender.sendMessage(TextComponent.fromLegacyText(text));
   }

   public static ConsoleUtil of(ProxyServer server, CommandSender sender) {
      return new ConsoleUtil(server, sender);
   }

   @Override
   public String getLabel() {
      return this.sender.getName();
   }

   private ConsoleUtil(ProxyServer proxy, CommandSender sender) {
      this.proxy = proxy;
      this.sender = sender;
   }

   @Override
   @SuppressWarnings({"unchecked", "TypeParameterHidesVisibleType"})
   public <T> T getHandle() {
      return (T) sender;
   }
}
