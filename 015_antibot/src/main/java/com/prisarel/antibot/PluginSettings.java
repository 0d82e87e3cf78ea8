/*
 * Settings contract that extends Messenger and accepts raw content through handle.
 */
package com.prisarel.antibot;

public interface PluginSettings extends Messenger {

  void handle(String content);
}
