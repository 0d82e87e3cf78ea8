/*
 * Adapts a BungeeCord command sender to MessageSender, so text sent through it runs as a proxy
 * command on that sender's behalf, while log output returns to the sender as chat.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

@AllArgsConstructor(staticName = "of")
public class BungeeCommandSender implements MessageSender {

  private final ProxyServer proxy;
  private final CommandSender sender;

  @Override
  public String getPrefix() {
    return sender.getName();
  }

  @Override
  public void sendMessage(String text) {
    // Dispatches the text as a command, dropping a leading slash
    if (text.length() >= 2 && text.charAt(0) == '/') {
      text = text.substring(1);
    }
    proxy.getPluginManager().dispatchCommand(sender, text);
  }

  @Override
  public boolean isEnabled(String permission) {
    return sender.hasPermission(permission);
  }

  @Override
  public void log(String message) {
    sender.sendMessage(TextComponent.fromLegacyText(message));
  }

  @Override
  public <T> T provide() {
    // Unchecked cast, so a mismatched type argument fails with ClassCastException where the caller
    // uses the result.
    return (T) sender;
  }
}
