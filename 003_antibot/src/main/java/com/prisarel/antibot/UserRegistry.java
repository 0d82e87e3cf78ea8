/*
 * Looks up bot sessions by name, UUID or handle, exposes all sessions, and adds a default lookup
 * falling back to prefix matching over getAll.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

public interface UserRegistry extends LogBase {
  boolean containsName(String name);

  BotLogSink getDatabase();

  Callbacks getCallbacks(AbstractTextLookup<?> lookup);

  /**
   * Without an exact getByName hit, picks the English-lowercased prefix match closest in length:
   * prefix "ab" with "abcd" and "abc" yields "abc"; ties keep the first, none gives null.
   */
  default BotSession findByNameOrPrefix(String prefix) {
    BotSession player = this.getByName(prefix);
    if (player == null) {
      int min_distance = Integer.MAX_VALUE;
      String _prefix = prefix.toLowerCase(Locale.ENGLISH);

      for (BotSession p : this.getAll()) {
        String name = p.getName();
        if (!name.toLowerCase(Locale.ENGLISH).startsWith(_prefix)) {
          continue;
        }

        int distance = Math.abs(name.length() - _prefix.length());
        if (distance < min_distance) {
          player = p;
          min_distance = distance;
        }
        if (distance == 0) {
          return player;
        }
      }

      return player;
    }

    return player;
  }

  BotSession getByName(String name);

  BotSession getByUuid(UUID uuid);

  Collection<BotSession> getAll();

  void reload();

  @Nullable ObfuscatedStrings getSession(String name);

  BotSession getProfile(Object handle);

  StringVault[] getEntries();
}
