/*
 * Wraps a BungeeCord CommandSender with the proxy it belongs to. It answers permission checks,
 * sends legacy-formatted text as chat components and dispatches command strings through the
 * proxy's plugin manager.
 */
package com.prisarel.antibot;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

public class SenderWrapper implements StringHandler {

  final ProxyServer proxy;
  static int minLength = (0x8000000 >>> 218 | 0x8000000 << - 218) & ~0;
  final CommandSender sender;
  static int prefixLength;
  static int firstCharIndex = 0 >>> 73 | 0 << ~73 + 1;
  static int slashChar;

  @Override
  public <T> T get3() {
    return (T) sender;
  }

  public static SenderWrapper of(ProxyServer server, CommandSender sender) {
    return new SenderWrapper(server, sender);
  }

  @Override
  public boolean accepts(String s) {
    return sender.hasPermission(s);
  }

  @Override
  public String getName() {
    return sender.getName();
  }

  @Override
  public void write(String s) {
    sender.sendMessage(TextComponent.fromLegacyText(s));
  }

  SenderWrapper(ProxyServer proxy, CommandSender sender) {
    this.proxy = proxy;
    this.sender = sender;
  }

  @Override
  public void handle(String s) {
    // Strip a leading slash before dispatching the command
    if (s.length() >= minLength && s.charAt(firstCharIndex) == slashChar) {
      s = s.substring(prefixLength);
    }
    proxy.getPluginManager().dispatchCommand(sender, s);
  }

  static {
    slashChar = 47 >>> 64 | 47 << - 64;
    prefixLength = 16384 >>> 14 | 16384 << - 14;
  }
}
