/*
 * Adapts a Bukkit console command sender to the CommandSender2 interface. Permission checks,
 * messages and names go straight to the wrapped sender, and commands are dispatched through the
 * server on its primary thread.
 */
package com.prisarel.antibot;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class ConsoleSenderAdapter implements CommandSender2 {

  private final Server server;
  private final ConsoleCommandSender sender;

  private ConsoleSenderAdapter(Server server, ConsoleCommandSender sender) {
    this.server = server;
    this.sender = sender;
  }

  /**
   * Returns the shared ConsoleLogger.INSTANCE instead of an adapter when sender is null, so no
   * adapter ever wraps a null sender.
   */
  public static CommandSender2 wrap(Server server, ConsoleCommandSender sender) {
    return sender != null ? new ConsoleSenderAdapter(server, sender) : ConsoleLogger.INSTANCE;
  }

  @Override
  public boolean hasPermission(String permission) {
    return sender.hasPermission(permission);
  }

  @Override
  public void sendMessage(String message) {
    sender.sendMessage(message);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getSender() {
    // The cast is unchecked, so a caller that picks a T the console sender is not gets a
    // ClassCastException at its own call site.
    return (T) sender;
  }

  @Override
  public String getName() {
    return sender.getName();
  }

  @Override
  public void dispatchCommand(String command) {
    // Strips one leading slash only when something follows it, so "/" alone is dispatched as is.
    if (command.length() >= 2 && command.charAt(0) == '/') {
      command = command.substring(1);
    }

    // Calls made off the primary thread are handed to ServerCompat.runSync. The copy into
    // finalCommand exists because the lambda may only capture effectively final locals.
    if (server.isPrimaryThread()) {
      server.dispatchCommand(sender, command);
    } else {
      String finalCommand = command;
      ServerCompat.runSync(() -> server.dispatchCommand(sender, finalCommand));
    }
  }
}
