package com.prisarel.antibot;

import lombok.Generated;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

public class CommandSenderWrapper implements CommandSender3 {
   private static int commandPrefix;
   private static int prefixLength;
   private static int prefixIndex;
   private static int minCommandLength = (524288 >>> 146 | 524288 << -146) & ~0;

   static {
      prefixIndex = Integer.reverse(0);
      commandPrefix = -268435454 >>> 156 | -268435454 << -156;
      prefixLength = Integer.reverse(Integer.MIN_VALUE);
   }

   @Override
   public String getName() {
      return this.sender.getName();
   }

   @Override
   public <T> T getSender() {
      return (T)this.sender;
   }

   @Override
   public void dispatchCommand2(String command) {
      // Strips a leading command prefix before dispatching.
      if(command.length() >= minCommandLength && command.charAt(prefixIndex) == commandPrefix) {
         command = command.substring(prefixLength);
      }

      this.proxy.getPluginManager().dispatchCommand(this.sender, command);
   }

   public static CommandSenderWrapper of(ProxyServer proxy, CommandSender sender) {
      return new CommandSenderWrapper(proxy, sender);
   }

   @Override
   public boolean hasPermission(String permission) {
      return this.sender.hasPermission(permission);
   }

   @Generated
   private CommandSenderWrapper(ProxyServer proxy, CommandSender sender) {
      this.proxy = proxy;
      this.sender = sender;
   }

   @Override
   public void sendMessage(String message) {
      this.sender.sendMessage(TextComponent.fromLegacyText(message));
   }

   private final ProxyServer proxy;
   private final CommandSender sender;
}
