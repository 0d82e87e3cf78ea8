/*
 * Holds one static NameResolver that is shared across the whole class.
 */
package com.prisarel.antibot;

public class BotPluginHolder {

  private static NameResolver botPlugin;
}
