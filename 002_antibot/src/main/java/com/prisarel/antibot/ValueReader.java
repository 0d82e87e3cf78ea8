/*
 * Defines a typed read API over a keyed store: implementations supply only getRaw and containsKey,
 * and the default accessors route through getValue, which checks containsKey before calling
 * getRaw. Typed getters return the value when it already has the wanted boxed type, otherwise
 * parse its toString text, and fall back to zero, false or null when the key is absent. The
 * overloads that take a default substitute it instead, then apply the same cast-or-parse step.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ValueReader<K> {

    @Nullable
    Object getRaw(K key);

    boolean containsKey(K key);

    @Nullable
    default Object getValue(K key) {
        // A null key is rejected with IllegalArgumentException before the store is consulted.
        if (key == null) {
            throw new IllegalArgumentException(ArgumentTextDecoder.decode("\u0528\u0543\u0558\u0500\u0544\u0543\u0551\u0552\u0554\u055a\u0507\u054a\u054e\u050a\u0559\u0561\u0559\u055a\u0510", (byte) 33, 69));
        }
        // Absent keys and keys mapped to null both come back as null.
        return containsKey(key) ? getRaw(key) : null;
    }

    @Nonnull
    default Object getValueOr(K key, Object def) {
        // A null default is rejected, so this method never returns null.
        if (def == null) {
            throw new IllegalArgumentException(AlgorithmStrings.decode("\u010d\u012f\u0131\u012d\u0142\u013a\u0143\u00f0\u0147\u0133\u013f\u0149\u013a\u00f6\u013a\u0139\u0147\u0148\u014a\u0150\u00fd\u0140\u0144\u0100\u014f\u0157\u014f\u0150\u0106", (byte) 37, 66));
        }

        Object value = getValue(key);
        return value != null ? value : def;
    }

    default String getString(K key) {
        Object o = getValue(key);
        return o != null ? o.toString() : null;
    }

    default short getShort(K key) {
        Object value = getValue(key);
        if (value instanceof Short) {
            return (Short) value;
        } else if (value != null) {
            // Non-Short values are parsed from text, so an Integer 7 or the string "7" both become
            // 7; text that is not numeric or is outside the short range throws
            // NumberFormatException.
            return Short.parseShort(value.toString());
        } else {
            return 0;
        }
    }

    default int getInt(K key) {
        Object value = getValue(key);
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value != null) {
            return Integer.parseInt(value.toString());
        } else {
            return 0;
        }
    }

    default long getLong(K key) {
        Object value = getValue(key);
        if (value instanceof Long) {
            return (Long) value;
        } else if (value != null) {
            return Long.parseLong(value.toString());
        } else {
            return 0;
        }
    }

    default double getDouble(K key) {
        Object value = getValue(key);
        if (value instanceof Double) {
            return (Double) value;
        } else if (value != null) {
            return Double.parseDouble(value.toString());
        } else {
            return 0;
        }
    }

    default boolean getBoolean(K key) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            // A non-Boolean value is true only if its text equals "true" ignoring case, so the
            // string "yes" or the number 1 gives false.
            return value != null && Boolean.parseBoolean(value.toString());
        }
    }

    @Nonnull
    default String getString(K key, String def) {
        return getValueOr(key, def).toString();
    }

    default short getShort(K key, short def) {
        // The primitive default is boxed, so when the key is missing the Short branch returns it
        // unchanged without parsing.
        Object value = getValueOr(key, def);
        if (value instanceof Short) {
            return (Short) value;
        } else {
            return Short.parseShort(value.toString());
        }
    }

    default int getInt(K key, int def) {
        Object value = getValueOr(key, def);
        if (value instanceof Integer) {
            return (Integer) value;
        } else {
            return Integer.parseInt(value.toString());
        }
    }

    default long getLong(K key, long def) {
        Object value = getValueOr(key, def);
        if (value instanceof Long) {
            return (Long) value;
        } else {
            return Long.parseLong(value.toString());
        }
    }

    default double getDouble(K key, double def) {
        Object value = getValueOr(key, def);
        if (value instanceof Double) {
            return (Double) value;
        } else {
            return Double.parseDouble(value.toString());
        }
    }

    default boolean getBoolean(K key, boolean def) {
        Object value = getValueOr(key, def);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            return Boolean.parseBoolean(value.toString());
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    default <T> T getAs(K key) {
        // The cast is unchecked: a wrong T is not detected here but surfaces as ClassCastException
        // where the caller uses the result.
        return (T) getValue(key);
    }

    @Nullable
    default List<Integer> getIntegerList(K key) {
        // Element types are not checked, so a list of strings is returned as is under
        // List<Integer>.
        return getAs(key);
    }

    @Nonnull
    default List<Integer> getIntegerListOr(K key, List<Integer> def) {
        return getOrDefault(key, def);
    }

    @Nullable
    default List<String> getStringList(K key) {
        return getAs(key);
    }

    @Nonnull
    default List<String> getStringListOr(K key, List<String> def) {
        return getOrDefault(key, def);
    }

    @Nullable
    default List<?> getList(K key) {
        return getAs(key);
    }

    @Nonnull
    default List<?> getListOr(K key, List<?> def) {
        return getOrDefault(key, def);
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    default <T> T getOrDefault(K key, T def) {
        return (T) getValueOr(key, def);
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    default <T> T require(K key) {
        Object value = getValue(key);
        if (value == null) {
            // A missing or null value throws IllegalStateException whose message includes the key.
            throw new IllegalStateException(MessageTextDecoder.decode("\u017e\u0199\u01ae\u0156", (byte) 90, 66) + key + StringDecoderD.decode("\u0153\u01a2\u01a4\u01aa\u0157\u019e\u01a8\u01af\u01a9\u01a0\u015e", (byte) 90, 65));
        }
        return (T) value;
    }
}
