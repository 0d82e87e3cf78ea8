/*
 * Gives typed reads over a key-value source whose implementors supply only getRaw and contains.
 * Every default method goes through find, which rejects a null key and returns a raw value only
 * for keys the source contains. Getters that take a default use getOrDefault, which rejects a null
 * default and returns it for a missing or null value. Getters without a default return 0, false or
 * null instead. Numeric and boolean getters accept a boxed value of the exact type or any value
 * whose toString parses. List and generic getters cast without checks.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ConfigAccessor<K> {

    @Nullable
    Object getRaw(K key);

    boolean contains(K key);

    @Nullable
    default Object find(K key) {
        if (key == null) {
            throw new IllegalArgumentException(TextDecoder.decode("\u0551\u056c\u0581\u0529\u056d\u056c\u057a\u057b\u057d\u0583\u0530\u0573\u0577\u0533\u0582\u058a\u0582\u0583\u0539", (byte) 74, 69));
        }
        // contains is checked first, so getRaw is only called for keys the source reports present.
        return contains(key) ? getRaw(key) : null;
    }

    @Nullable
    default <T> T getValue(K key) {
        // The cast is unchecked under erasure, so a wrong type throws ClassCastException where the
        // caller assigns the result, not here.
        return (T) find(key);
    }

    @Nullable
    default List<?> getList(K key) {
        return getValue(key);
    }

    @Nullable
    default List<Integer> getIntegerList(K key) {
        return getValue(key);
    }

    @Nullable
    default List<String> getStringList(K key) {
        return getValue(key);
    }

    @Nonnull
    default <T> T getRequired(K key) {
        Object value = find(key);
        if (value == null) {
            // A key that is missing, or stored as null, is an error here, and the message includes
            // the key.
            throw new IllegalStateException(MessageDecoder.decode("\u0148\u0163\u0178\u0120", (byte) 63, 65) + key + StringDecoder.decodeAlternate("\u0492\u04e1\u04e3\u04e9\u0496\u04dd\u04e7\u04ee\u04e8\u04df\u049d", (byte) 63, 68));
        }
        return (T) value;
    }

    @Nonnull
    default <T> T getOr(K key, T def) {
        return (T) getOrDefault(key, def);
    }

    @Nonnull
    default Object getOrDefault(K key, Object def) {
        // A null default is refused so that the non-null result promised by callers such as
        // getString always holds.
        if (def == null) {
            throw new IllegalArgumentException(StringDecoder.decode("\u0167\u0189\u018b\u0187\u019c\u0194\u019d\u014a\u01a1\u018d\u0199\u01a3\u0194\u0150\u0194\u0193\u01a1\u01a2\u01a4\u01aa\u0157\u019a\u019e\u015a\u01a9\u01b1\u01a9\u01aa\u0160", (byte) 82, 65));
        }
        Object found = find(key);
        // A stored null is treated the same as a missing key.
        return found != null ? found : def;
    }

    @Nonnull
    default String getString(K key, String def) {
        // Uses toString, so a stored Integer 5 returns "5".
        return getOrDefault(key, def).toString();
    }

    default int getInt(K key, int def) {
        Object value = getOrDefault(key, def);
        // A missing key returns the boxed default through this branch. A stored Long 5 parses from
        // "5", while a stored Double 1.5 throws NumberFormatException.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return Integer.parseInt(value.toString());
    }

    default short getShort(K key, short def) {
        Object value = getOrDefault(key, def);
        if (value instanceof Short) {
            return (Short) value;
        }
        // parseShort throws NumberFormatException for values outside -32768 to 32767, such as
        // "40000".
        return Short.parseShort(value.toString());
    }

    default int getInt(K key) {
        Object value = find(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value != null) {
            return Integer.parseInt(value.toString());
        }
        // Without a default, a missing key reads as 0 rather than throwing.
        return 0;
    }

    default short getShortValue(K key) {
        Object value = find(key);
        if (value instanceof Short) {
            return (Short) value;
        }
        if (value != null) {
            return Short.parseShort(value.toString());
        }
        return 0;
    }

    default long getLong(K key) {
        Object value = find(key);
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value != null) {
            return Long.parseLong(value.toString());
        }
        return 0;
    }

    default String getStringOrNull(K key) {
        Object value = find(key);
        return value != null ? value.toString() : null;
    }

    default double getDouble(K key, double def) {
        Object value = getOrDefault(key, def);
        if (value instanceof Double) {
            return (Double) value;
        }
        // A stored Integer 3 falls through to parseDouble("3") and returns 3.0.
        return Double.parseDouble(value.toString());
    }


    default boolean getBoolean(K key, boolean def) {
        Object value = getOrDefault(key, def);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // parseBoolean gives true only for "true" in any case. Any other text, such as "yes",
        // gives false without throwing.
        return Boolean.parseBoolean(value.toString());
    }

    default long getLong(K key, long def) {
        Object value = getOrDefault(key, def);
        if (value instanceof Long) {
            return (Long) value;
        }
        return Long.parseLong(value.toString());
    }

    default double getDoubleValue(K key) {
        Object value = find(key);
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value != null) {
            return Double.parseDouble(value.toString());
        }
        return 0;
    }

    default boolean getBoolean(K key) {
        Object value = find(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A missing key gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }


    @Nonnull
    default List<String> getStringListOr(K key, List<String> def) {
        // Delegates to getOr, so list element types are never checked.
        return getOr(key, def);
    }

    @Nonnull
    default List<Integer> getIntegerListOr(K key, List<Integer> def) {
        return getOr(key, def);
    }

    @Nonnull
    default List<?> getListOr(K key, List<?> def) {
        return getOr(key, def);
    }
}
