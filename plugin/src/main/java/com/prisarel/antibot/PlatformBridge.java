/*
 * Abstracts the platform's players, permissions, messaging and configuration access, and passes
 * objects untyped so each platform can supply its own types. sendNotice does nothing by default,
 * so implementations may leave it out.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface PlatformBridge {

  File getDataFolder();

  void sendMessage(Object player, String string, Object materialOrConfiguration);

  List<String> filterNames(Object object, String string, List<String> list);

  default void sendNotice(Object player, String string) {
  }

  Object getPlayer(Object object);

  boolean hasPermission(Object playerObject, String string);

  Object getProperty(Object player, String string);

  void saveConfig(Object object, File file);

  List<?> loadList(Object object, String string, List<?> list);

  Set<String> getKeys(Object object, String string);
}
