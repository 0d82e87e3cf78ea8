/*
 * Sender contract: a permission check, a name, and a PLAYER or CONSOLE kind chosen by whether it
 * is a PlayerSender.
 */
package com.prisarel.antibot;

public interface CommandSender2 extends Supplier2 {
  boolean hasPermission(String permission);
  
  String getName();
  
  default ConnectionType getSenderType() {
    return (this instanceof PlayerSender) ? ConnectionType.PLAYER : ConnectionType.CONSOLE;
  }
}
