/*
 * Builds typed getters on two methods an implementation supplies, contains and getRaw. Every read
 * goes through lookup, which rejects a null key and returns getRaw only when contains is true.
 * Plain getters return 0, false or null for a missing value, while the "Or" getters go through
 * getOrDefault and fall back to the given default. A value already of the wanted boxed type is
 * returned as is; any other value is parsed from its toString, so a non-numeric string makes the
 * number getters throw NumberFormatException.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TypedConfigAccessor<K> {

  /**
   * A stored Integer 7 is not a Long, so "7" is parsed and 7 is returned.
   */
  default long getLong(K key) {
    Object value = lookup(key);
    if (value instanceof Long) {
      return (long)value;
    } else if (value != null) {
      return Long.parseLong(value.toString());
    }
    return 0L;
  }

  /**
   * Boolean.parseBoolean never throws: "TRUE" gives true, and "yes" or 1 give false.
   */
  default boolean getBoolean(K key, boolean defaultValue) {
    Object value = getOrDefault(key, defaultValue);
    if (value instanceof Boolean) {
      return (boolean)value;
    }
    return Boolean.parseBoolean(value.toString());
  }

  /**
   * A missing key gives false, the same result as a stored false.
   */
  default boolean getBoolean(K key) {
    Object value = lookup(key);
    if (value instanceof Boolean) {
      return (boolean)value;
    }
    return value != null && Boolean.parseBoolean(value.toString());
  }

  /**
   * The cast is unchecked; a non-list value fails with ClassCastException only where the caller
   * uses the result.
   */
  @Nullable default List<?> getList(K key) {
    return getObject(key);
  }

  @Nonnull default String getStringOr(K key, String defaultValue) {
    return getOr(key, defaultValue).toString();
  }

  default String getString(K key) {
    Object value = lookup(key);
    return value != null ? value.toString() : null;
  }

  /**
   * The cast is unchecked; a stored value of another type fails only at the caller's use site.
   */
  @Nonnull default <T> T getOr(K key, T defaultValue) {
    return (T) getOrDefault(key, defaultValue);
  }

  /**
   * A stored Long 3000000000 is not an Integer, and parsing it overflows int, so
   * NumberFormatException is thrown.
   */
  default int getIntOr(K key, int defaultValue) {
    Object value = getOrDefault(key, defaultValue);
    if (value instanceof Integer) {
      return (int)value;
    }
    return Integer.parseInt(value.toString());
  }

  /**
   * Returns null both for a missing key and for a key whose raw value is null.
   */
  @Nullable default <T> T getObject(K key) {
    return (T) lookup(key);
  }

  default int getInt(K key) {
    Object value = lookup(key);
    if (value instanceof Integer) {
      return (int)value;
    } else if (value != null) {
      return Integer.parseInt(value.toString());
    }
    return 0;
  }

  /**
   * Element types are not checked; the list is returned as stored.
   */
  @Nullable default List<Integer> getIntegerList(K key) {
    return getObject(key);
  }

  @Nullable default List<String> getStringList(K key) {
    return getObject(key);
  }

  @Nonnull default List<String> getStringListOr(K key, List<String> defaultValue) {
    return getOr(key, defaultValue);
  }

  /**
   * A stored Integer 2 is parsed from "2" and comes back as 2.0.
   */
  default double getDouble(K key) {
    Object value = lookup(key);
    if (value instanceof Double) {
      return (double)value;
    } else if (value != null) {
      return Double.parseDouble(value.toString());
    }
    return 0;
  }

  default double getDoubleOr(K key, double defaultValue) {
    Object value = getOrDefault(key, defaultValue);
    if (value instanceof Double) {
      return (double)value;
    }
    return Double.parseDouble(value.toString());
  }

  default long getLongOr(K key, long defaultValue) {
    Object value = getOrDefault(key, defaultValue);
    if (value instanceof Long) {
      return (long)value;
    }
    return Long.parseLong(value.toString());
  }

  @Nonnull default List<?> getListOr(K key, List<?> defaultValue) {
    return getOr(key, defaultValue);
  }

  @Nonnull default List<Integer> getIntegerListOr(K key, List<Integer> defaultValue) {
    return getOr(key, defaultValue);
  }

  /**
   * A stored 70000 is parsed and exceeds the short range, so NumberFormatException is thrown.
   */
  default short getShort(K key) {
    Object value = lookup(key);
    if (value instanceof Short) {
      return (short)value;
    } else if (value != null) {
      return Short.parseShort(value.toString());
    }
    return 0;
  }

  default short getShortOr(K key, short defaultValue) {
    Object value = getOrDefault(key, defaultValue);
    if (value instanceof Short) {
      return (short)value;
    }
    return Short.parseShort(value.toString());
  }

  /**
   * lookup asks this first, so getRaw is never reached for a key it reports as absent.
   */
  boolean contains(K key);

  /**
   * A null result here is handled like a missing key by every getter.
   */
  @Nullable Object getRaw(K key);

  /**
   * Throws IllegalStateException with the key in its message instead of returning null.
   */
  @Nonnull default <T> T require(K key) {
    Object value = lookup(key);
    if (value == null) {
      throw new IllegalStateException(TextCipher.decode("\u0490\u04ab\u04c0\u0468", (byte)48, 68) + key + StringCipher.decode("\u00ff\u014e\u0150\u0156\u0103\u014a\u0154\u015b\u0155\u014c\u010a", (byte)48, 65));
    }
    return (T) value;
  }

  @Nullable default Object lookup(K key) {
    if (key == null) {
      throw new IllegalArgumentException(MessageCipher.decode("\u010a\u0125\u013a\u00e2\u0126\u0125\u0133\u0134\u0136\u013c\u00e9\u012c\u0130\u00ec\u013b\u0143\u013b\u013c\u00f2", (byte)32, 66));
    }
    // Checking contains first lets an implementation report a key as absent without getRaw being
    // called.
    return contains(key) ? getRaw(key) : null;
  }

  @Nonnull default Object getOrDefault(K key, Object defaultValue) {
    // A null default is rejected, so every "Or" getter has a non-null value to parse or return.
    if (defaultValue == null) {
      throw new IllegalArgumentException(LiteralCipher.decode("\u00cb\u00ed\u00ef\u00eb\u0100\u00f8\u0101\u00ae\u0105\u00f1\u00fd\u0107\u00f8\u00b4\u00f8\u00f7\u0105\u0106\u0108\u010e\u00bb\u00fe\u0102\u00be\u010d\u0115\u010d\u010e\u00c4", (byte)4, 66));
    }
    Object value = lookup(key);
    if (value != null) {
      return value;
    } else {
      return defaultValue;
    }
  }
}
