package com.prisarel.antibot;

import lombok.AllArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@AllArgsConstructor(staticName = "of")
public class ProxyCommandSender implements PluginConfig {

  private final ProxyServer proxy;
  private final CommandSender sender;

  @Override
  public boolean hasPermission(String string) {
    return sender.hasPermission(string);
  }

  @Override
  public void dispatchCommand(String commandLine) {
    // Drops a leading slash before handing the line to the plugin manager.
    int minLength = 2;
    int startIndex = 0;
    int prefixChar = '/';
    int substringIndex = 1;
    if (commandLine.length() >= minLength && commandLine.charAt(startIndex) == prefixChar) commandLine = commandLine.substring(substringIndex);
    proxy.getPluginManager().dispatchCommand(sender, commandLine);
  }

  @Override
  public String getName() {
    return sender.getName();
  }

  @Override
  public void sendMessage(String message) {
    sender.sendMessage(TextComponent.fromLegacyText(message));
  }

  @Override
  public <T> T getSender() {
    return (T) sender;
  }

}
